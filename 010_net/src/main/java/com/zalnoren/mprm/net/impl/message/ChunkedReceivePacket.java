/*
 * Reassembles the messages of one incoming packet from numbered chunks and hands each message to
 * the connection's dispatcher, while the application reads its bytes through blocking reads or a
 * reader listener. chunkReceived stores each chunk in a list sorted by sequence number, writes a
 * read confirmation to the peer, and advances a state machine that decides when a message may be
 * dispatched. Reads and the handler's return then move a cursor through the current chunk's
 * messages and on to later chunks. The chunk list, cursor, state and confirmation counters are
 * shared between the receiving thread, the executor-run handler and the async reader, and most
 * changes to them happen under this object's monitor; readers waiting for a chunk are woken
 * through notifyAll.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.MessageReaderListener;
import com.zalnoren.mprm.net.transport.Buffer;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Implements Runnable so the same object can be submitted to the endpoint's executor as the async
 * reader task; run() feeds the registered MessageReaderListener, and inAsyncReader keeps at most
 * one such task scheduled at a time.
 */
public class ChunkedReceivePacket implements Runnable {

    /**
     * Receive states held in state. The dispatching states mean a message is ready for reading,
     * the finished states mean the current message was read to its end but the cursor has not
     * moved on yet, and cancel() does nothing in PACKET_FINISHED or PACKET_ABORTED.
     */
    protected static final int WAITING_MESSAGE_START = 1;
    protected static final int BUFFERING_CHUNKED_MESSAGE = 2;
    protected static final int DISPATCHING_CHUNKED_MESSAGE = 3;
    protected static final int WAITING_NEXT_MESSAGE_CHUNK = 4;
    protected static final int READING_CHUNKED_MESSAGE_FINISHED = 5;
    protected static final int WAITING_END_OF_CHUNKED_MESSAGE = 6;
    protected static final int DISPATCHING_SINGLE_MESSAGE = 7;
    protected static final int READING_SINGLE_MESSAGE_FINISHED = 8;
    protected static final int PACKET_FINISHED = 9;
    protected static final int PACKET_ABORTED = 10;

    protected ConnectionImpl connection;
    /**
     * Identifies this packet in confirmations, abort frames and cleanChunkedPacket calls.
     */
    protected int packetId;
    protected int state;
    /**
     * True while connection.dispatchMessage runs the handler for currentMessage; packetFinished
     * and run() then leave returnResponse to the dispatching thread.
     */
    protected boolean inMessageHandler;
    /**
     * Created lazily by getResponsePacket and may stay null, so every use outside that method
     * checks for null.
     */
    private SendResponseToChunkedPacketImpl responsePacket;
    /**
     * Received chunks sorted by ascending sequence number; the head is the oldest chunk not yet
     * consumed, and moveToNextChunk drops it.
     */
    private ChunkBuffer chunksList;
    /**
     * Chunk whose bytes are being read, or null while the chunk with sequence currentPacket has
     * not arrived.
     */
    private ChunkBuffer currentChunk;
    /**
     * Sequence number of the chunk being read; starting at 0 means the first chunk expected is
     * sequence 0, and each moveToNextChunk adds one.
     */
    protected int currentPacket = 0;
    /**
     * Highest sequence number of the gap-free run of received chunks; -1 until chunk 0 arrives,
     * and currentPacket - 1 once the run is used up.
     */
    protected int lastUnbrokenPacket = -1;
    /**
     * Message handed to the handler and the reader; replaced for each new message by
     * setDispatchingMessageState, so stale message objects fail the identity checks in
     * cancelCurrentMessage and setMessageReaderListener.
     */
    protected ChunkedReceiveMessageImpl currentMessage;
    /**
     * Set through setMessageReaderListener and cleared whenever a message starts or finishes;
     * while non-null the handler may return before reading the whole message and the rest is read
     * in run().
     */
    protected MessageReaderListener messageListener;
    /**
     * True while run() is scheduled or running; blocks a second reader task and defers
     * returnResponse to that task.
     */
    protected boolean inAsyncReader;
    /**
     * Set when data arrives while the reader task runs, so run() calls the listener again instead
     * of exiting.
     */
    protected boolean dataReceived;

    /**
     * Bound on the count of chunks held back in BUFFERING_CHUNKED_MESSAGE before the message is
     * dispatched anyway; checkBufferingChunkedMessageCondition can count past it.
     */
    private static final int MAX_BUFFERED_MESSAGES = 5;
    /**
     * Width of the confirmation window: outside buffering, confirmed sequence numbers stay at most
     * currentPacket + 10.
     */
    private static final int MAX_CONFIRMED_UNREAD_MESSAGES = 10;
    /**
     * Chunks counted for the message being buffered; reset to 1 whenever buffering starts.
     */
    private int currentBufferedMessages = 0;
    /**
     * Position in the current chunk's buffer where the current message's bytes end; reads stop
     * there.
     */
    private int currentMessageLimit;
    /**
     * Highest sequence number already confirmed to the peer; confirmations at or below it are not
     * sent again.
     */
    protected int lastConfirmedPacket = -1;


    ChunkedReceivePacket(ConnectionImpl connection, int packetId) throws IOException {
        this.connection = connection;
        this.packetId = packetId;
        this.state = WAITING_MESSAGE_START;
    }

    /**
     * Entry point for each incoming chunk: stores it, reacts to an abort, advances the state
     * machine under the monitor and dispatches to the application outside it. respondedBuffer is
     * always finished, because the finally block writes or skips the confirmation into it even on
     * the early returns.
     */
    public void chunkReceived(Buffer buffer, Buffer respondedBuffer, int header, int sequenceNumber) throws IOException {

        if(connection.endPoint.log.isDebugOn()){
            connection.endPoint.log.debug("Chuck received ..... " +
                    sequenceNumber + " in state: " + state + " packetId: " + packetId + " size: "+ (buffer.limit() - buffer.offset()));
        }

        // Runs before the chunk is stored, so a chunk with SYNC_BIT and no CHANNEL_BIT sets the
        // response packet's sync id even when it arrives out of order.
        if(BufferUtils.is(header, BufferUtils.SYNC_BIT) && !BufferUtils.is(header, BufferUtils.CHANNEL_BIT)){
            getResponsePacket().setSyncResponsePacketId(packetId);
        }

        boolean dispatchToApplication = false;

        try {
            synchronized (this) {
                ChunkBuffer chunk = new ChunkBuffer(buffer, header, sequenceNumber);
                // False means the chunk did not extend the run at lastUnbrokenPacket + 1: the
                // state machine is not advanced, but the finally block still confirms up to
                // lastUnbrokenPacket. Example: with currentPacket 0, chunk 1 arriving first
                // returns false; chunk 0 then returns true and lastUnbrokenPacket becomes 1.
                if(!insertInList(chunk)){
                    return;
                }

                // Checked after insertInList, so the abort takes effect only for a chunk that
                // returned true above.
                if(BufferUtils.is(header, BufferUtils.ABORT_BITS)){
                    // packet aborted
                    aborted();
                    return;
                }

                // Only these four states react to an arrival; in any other state the chunk is just
                // kept in the list, and the reading or skipping code reaches it through
                // moveToNextChunk.
                switch(state){
                    case WAITING_MESSAGE_START :
                        // setMessageLimit runs before setDispatchingMessageState here, so an
                        // invalidate it triggers reaches the previous message object; in the
                        // CHANNEL_BIT branch below the order is reversed and it reaches the new
                        // one.
                        if(BufferUtils.is(header, BufferUtils.MULTI_MESSAGE_BIT)){
                            setMessageLimit(chunk);
                            setDispatchingMessageState(DISPATCHING_SINGLE_MESSAGE);
                        }
                        else if(BufferUtils.is(header, BufferUtils.MORE_PACKETS_BIT)){
                            if(BufferUtils.is(header, BufferUtils.CHANNEL_BIT)){
                                setDispatchingMessageState(DISPATCHING_CHUNKED_MESSAGE);
                                setMessageLimit(chunk);
                            }
                            else{
                                // A message spanning chunks without CHANNEL_BIT is held back until
                                // its end arrives or enough chunks are counted;
                                // checkBufferingChunkedMessageCondition may already find the end
                                // among chunks that came out of order.
                                state = BUFFERING_CHUNKED_MESSAGE;
                                currentBufferedMessages = 1;
                                checkBufferingChunkedMessageCondition(chunk);
                            }
                        }
                        else{
                            setMessageLimit(chunk);
                            setDispatchingMessageState(DISPATCHING_SINGLE_MESSAGE);
                        }
                        break;
                    case BUFFERING_CHUNKED_MESSAGE :
                        // Another middle chunk keeps buffering: the count goes 1 to 5 over the
                        // first five chunks and the sixth starts dispatch. Any other chunk ends
                        // the message, so it is dispatched. In both cases the limit comes from
                        // currentChunkBuffer, the chunk where the message begins, not from the new
                        // chunk.
                        if(BufferUtils.is(header, BufferUtils.MORE_PACKETS_BIT) && !BufferUtils.is(header, BufferUtils.MULTI_MESSAGE_BIT)){
                            checkBufferingChunkedMessageCondition(chunk);
                            if(state == BUFFERING_CHUNKED_MESSAGE){
                                if(currentBufferedMessages < MAX_BUFFERED_MESSAGES){
                                    currentBufferedMessages++;
                                }
                                else{
                                    setMessageLimit(currentChunkBuffer());
                                    setDispatchingMessageState(DISPATCHING_CHUNKED_MESSAGE);
                                }
                            }
                        }
                        else{
                            setMessageLimit(currentChunkBuffer());
                            setDispatchingMessageState(DISPATCHING_CHUNKED_MESSAGE);
                        }
                        break;
                    // A reader consumed everything up to the end of the previous chunk, and this
                    // chunk continues the same message, so its limit is set and the blocked reader
                    // and the async reader are woken. An empty continuation ends the message at
                    // once, or the packet when the chunk lacks flag 64. No dispatch follows,
                    // because this message's handler was already started.
                    case WAITING_NEXT_MESSAGE_CHUNK :
                        setMessageLimit(chunk);
                        state = DISPATCHING_CHUNKED_MESSAGE;
                        if(chunk.getBuffer().position() >= currentMessageLimit){
                            if(chunk.is(64)){
                                setReadingChunkedMessageFinished();
                            }
                            else{
                                packetFinished();
                            }
                        }
                        notifyAll();
                        notifyAsyncReader();
                        return;
                    // The handler returned before the chunked message ended and no listener reads
                    // it, so the rest is discarded: chunks are skipped until one with flag 32,
                    // where the message ends, and the cursor moves past that message. A chunk
                    // lacking flag 64 ends the packet; running out of chunks keeps this state for
                    // the next arrival.
                    case WAITING_END_OF_CHUNKED_MESSAGE :
                        if(chunk.is(32)){
                            setMessageLimit(chunk);
                            chunk.getBuffer().position(currentMessageLimit);
                            moveToNextMessage();
                            break;
                        }

                        do{
                            if(!chunk.is(64)){
                                packetFinished();
                                return;
                            }
                            moveToNextChunk();
                            chunk = currentChunkBuffer();
                            if(chunk == null){
                                state = WAITING_END_OF_CHUNKED_MESSAGE;
                                return;
                            }

                        }while(!chunk.is(32));
                        setMessageLimit(chunk);
                        chunk.getBuffer().position(currentMessageLimit);
                        moveToNextMessage();
                        break;
                    default :
                        return;
                }
                // Taken inside the monitor so the decision matches the state this chunk produced;
                // the dispatch itself runs after the finally block, without the monitor.
                dispatchToApplication = state == DISPATCHING_CHUNKED_MESSAGE || state == DISPATCHING_SINGLE_MESSAGE;
            }
        }
        finally {
            sendReadingConfirmation(respondedBuffer, lastUnbrokenPacket);
            if(connection.endPoint.log.isDebugOn()){
                connection.endPoint.log.debug("Exit chunked received " + sequenceNumber + " in state: " + state );
            }
        }

        if(dispatchToApplication){
            dispatchMessageToApplication();
        }

    }

    /**
     * Runs the handler on the endpoint's executor so the receiving thread is not held by
     * application code; an IOException there cancels the packet, which sends an abort to the peer.
     */
    protected void dispatchMessageToApplication() {
        connection.endPoint.execute(new Runnable() {
            public void run() {
                try{
                    dispatchMessageToApplication0();
                }
                catch (IOException e) {
                    connection.endPoint.log.error(e.toString(), e);
                    cancel();
                }
            }
        });
    }


    /**
     * Dispatches currentMessage and, after the handler returns, moves to the next message and
     * loops while another one is ready, so consecutive messages of one packet run on the same
     * thread in order. It returns early when the response packet is still writing asynchronously,
     * registering this object to be continued later, and when a reader listener takes over
     * reading.
     */
    protected void dispatchMessageToApplication0() throws IOException {
        boolean waitAsyncWriting;

        while(true){
            SendResponseToChunkedPacketImpl responsePacket = getResponsePacket();

            waitAsyncWriting = responsePacket.isAsyncWritingActive();

            if(waitAsyncWriting){
                responsePacket.continueDispatchingWhenAsyncWritingFinishes(this);
                return;
            }

            // Set before the handler runs and cleared in the finally block, so a packetFinished
            // reached from the handler's reads leaves returnResponse to this method.
            inMessageHandler = true;

            // Called without the monitor, so chunkReceived can keep storing and confirming chunks
            // while the handler runs.
            connection.dispatchMessage(currentMessage, responsePacket);
            if(connection.endPoint.log.isDebugOn()){
                connection.endPoint.log.debug("Message dispathing finished in state: " + state );
            }

            synchronized (this){
                try{
                    // State after the handler returned: still dispatching means it left bytes
                    // unread, WAITING_NEXT_MESSAGE_CHUNK means it stopped while the next chunk was
                    // missing, and a finished state means it read to the end.
                    switch(state){
                        case DISPATCHING_CHUNKED_MESSAGE :
                        case DISPATCHING_SINGLE_MESSAGE :
                            // With a listener the rest of the message is read by run(), so it is
                            // not skipped.
                            if(messageListener != null){
                                notifyAsyncReader();
                                return;
                            }
                            // Without a listener the unread bytes are skipped so the next message
                            // can be dispatched.
                            skipEndOfMessage();
                            break;
                        case WAITING_NEXT_MESSAGE_CHUNK :
                            if(messageListener == null){
                                // The rest of the message arrives later;
                                // WAITING_END_OF_CHUNKED_MESSAGE makes chunkReceived discard it
                                // and move to the next message.
                                state = WAITING_END_OF_CHUNKED_MESSAGE;
                            }
                            return;
                        case READING_CHUNKED_MESSAGE_FINISHED :
                        case READING_SINGLE_MESSAGE_FINISHED :
                            moveToNextMessage();
                            break;
                        default :
                            return;
                    }
                }
                finally {
                    inMessageHandler = false;
                    // When the cursor reached another dispatchable message the loop dispatches it;
                    // otherwise the method ends, returning the response if the packet is finished
                    // and no async reader will do it.
                    if(state != DISPATCHING_CHUNKED_MESSAGE &&
                       state != DISPATCHING_SINGLE_MESSAGE){
                        if(state == PACKET_FINISHED & !inAsyncReader){
                            returnResponse();
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Resumes after dispatching paused: a finished message is first stepped past, and a newly
     * ready message is dispatched on the executor. Any failure cancels the packet.
     */
    protected void continueDispatching(){
        try {
            boolean dispatchToApplication = false;
            synchronized (this){
                switch(state){
                    case READING_CHUNKED_MESSAGE_FINISHED :
                    case READING_SINGLE_MESSAGE_FINISHED :
                        moveToNextMessage();
                        break;
                    default :
                        break;
                }
                dispatchToApplication = state == DISPATCHING_CHUNKED_MESSAGE ||
                                        state == DISPATCHING_SINGLE_MESSAGE;
            }
            if(dispatchToApplication){
                dispatchMessageToApplication();
            }
        }
        catch (Exception e){
            connection.endPoint.log.error(e.toString(), e);
            cancel();
        }
    }

    /**
     * Moves the cursor past the unread rest of the current message. A single message ends inside
     * its chunk, so the position jumps to its limit. A chunked message ends in this chunk only
     * when the chunk has flag 32 and the message is not its last, or the last message's size word
     * at limit - 6 lacks bit 0x8000; otherwise chunks are skipped until one with flag 32, whose
     * first message holds the remainder.
     */
    protected void skipEndOfMessage() throws IOException {
        ChunkBuffer chunk = currentChunkBuffer();
        Buffer buffer = chunk.getBuffer();

        if(state == DISPATCHING_SINGLE_MESSAGE){
            buffer.position(currentMessageLimit);
            moveToNextMessage();
            return;
        }

        if(state == DISPATCHING_CHUNKED_MESSAGE){
            if(!chunk.is(32) ||
               (currentMessageLimit >= buffer.limit() - 6 &&
                (BufferUtils.getUnsignedShort(buffer, buffer.limit() - 6) & 0x8000) != 0)){

                do{
                    if(!chunk.is(64)){
                        packetFinished();
                        return;
                    }
                    moveToNextChunk();
                    chunk = currentChunkBuffer();
                    // The next chunk has not arrived; chunkReceived continues the skip in
                    // WAITING_END_OF_CHUNKED_MESSAGE.
                    if(chunk == null){
                        state = WAITING_END_OF_CHUNKED_MESSAGE;
                        return;
                    }

                }while(!chunk.is(32));
                setMessageLimit(chunk);
                chunk.getBuffer().position(currentMessageLimit);
                moveToNextMessage();
                return;
            }
            
            buffer.position(currentMessageLimit);
            moveToNextMessage();
            return;
        }
    }


    /**
     * Advances from the end of the current message to the start of the next and sets state and
     * currentMessageLimit for it. The position must sit at the current message's limit, where its
     * 2-byte size word follows.
     */
    protected void moveToNextMessage() throws IOException {
        ChunkBuffer chunk = currentChunkBuffer();
        Buffer buffer = chunk.getBuffer();

        if(connection.endPoint.log.isDebugOn()){
            connection.endPoint.log.debug("moveToNextMessage() - Buffer possition: " + buffer.position()  );
        }

        // Skips the size word after the body. Example: limit 30 with messages of 10 and 12 bytes
        // from 0 puts the words at 10 and 24 and leaves bytes 26 to 29; from position 10, beginPos
        // is 12 and the walk reads 12 at 24, so the limit becomes 24; from 24, beginPos is 26, not
        // below 26, so the next chunk is used.
        buffer.position(buffer.position() + 2);
        int pos = buffer.position();
        final int beginPos = pos;

        pos = buffer.limit() - 4;

        if(connection.endPoint.log.isDebugOn()){
            connection.endPoint.log.debug("moveToNextMessage() - BeginPos: " + beginPos + " pos: " + pos );
        }

        // No message remains before the chunk's last 4 bytes.
        if(pos <= beginPos){
            if(connection.endPoint.log.isDebugOn()){
                connection.endPoint.log.debug("moveToNextMessage() - move to next chunk");
            }
            // Without flag 64 the chunk is treated as the packet's last one.
            if(!chunk.is(64)){
                packetFinished();
                
            }
            else{
                moveToNextChunk();
                ChunkBuffer nextChunk = currentChunkBuffer();
                // The next chunk has not arrived; chunkReceived starts the next message when it
                // does.
                if(nextChunk == null){
                    state = WAITING_MESSAGE_START;
                }
                else if(nextChunk.is(32)){
                    setDispatchingMessageState(DISPATCHING_SINGLE_MESSAGE);
                }
                else if(nextChunk.is(64)){
                    state = BUFFERING_CHUNKED_MESSAGE;
                    currentBufferedMessages = 1;
                    checkBufferingChunkedMessageCondition(nextChunk);
                }
                else{
                    setDispatchingMessageState(DISPATCHING_SINGLE_MESSAGE);
                }

                // The limit is set after the new message object exists, so an invalidate from
                // setMessageLimit reaches the new message.
                if((state == DISPATCHING_SINGLE_MESSAGE || state == DISPATCHING_CHUNKED_MESSAGE)){
                    setMessageLimit(nextChunk);
                }
            }
        }
        else{
            // Another message follows in this chunk; the backward walk ends at the size word of
            // the message starting at beginPos, and bit 0x8000 in that word chooses buffering over
            // single dispatch.
            connection.endPoint.log.debug("Stay on this chunk");
            int header = 0;
            while (pos > beginPos) {
                header = readMessageHeader(buffer, pos, beginPos);
                pos -= (2 + (header & 0x3FFF));
            }
            if(connection.endPoint.log.isDebugOn()){
                connection.endPoint.log.debug("Message size " + header);
            }
            if((header & 0x8000) != 0){
                connection.endPoint.log.debug("Preneseno");
                state = BUFFERING_CHUNKED_MESSAGE;
                currentBufferedMessages = 1;
                checkBufferingChunkedMessageCondition(chunk);
            }
            else{
                connection.endPoint.log.debug("Ne e preneseno");
                setDispatchingMessageState(DISPATCHING_SINGLE_MESSAGE);
            }
            currentMessageLimit =  messageLimit(buffer, beginPos, header);
        }

        // Entering buffering schedules a confirmation of lastUnbrokenPacket without the usual
        // window.
        if(state == BUFFERING_CHUNKED_MESSAGE){
            sendReadingConfirmation();
        }

    }

    /**
     * When chunks after the given one are already in the gap-free run, walks them up to
     * lastUnbrokenPacket; one without MORE_PACKETS_BIT or with MULTI_MESSAGE_BIT ends the message,
     * so dispatch starts from the current chunk. Each middle chunk raises currentBufferedMessages
     * with no check against MAX_BUFFERED_MESSAGES. Example: buffering from chunk 3 with 4 and 5
     * held and 5 lacking MORE_PACKETS_BIT: 4 counts, 5 starts dispatch.
     */
    private void checkBufferingChunkedMessageCondition(ChunkBuffer chunk) throws IOException {
        if(chunk.getSequenceNumber() >= lastUnbrokenPacket){
            return;
        }
        while((chunk = chunk.next) != null && chunk.getSequenceNumber() <= lastUnbrokenPacket){
            int header = chunk.getHeader();
            if(!BufferUtils.is(header, BufferUtils.MORE_PACKETS_BIT) ||
               BufferUtils.is(header, BufferUtils.MULTI_MESSAGE_BIT)){
                setMessageLimit(currentChunkBuffer());
                setDispatchingMessageState(DISPATCHING_CHUNKED_MESSAGE);
                break;
            }
            currentBufferedMessages++;
        }
        return;
    }


    /**
     * Bytes left of the current message within the current chunk, not the whole message; 0 while
     * no message is ready or the next chunk is awaited, -1 once the message or packet is done.
     */
    int available() throws IOException {
        synchronized (this){
            switch(state){
                case DISPATCHING_CHUNKED_MESSAGE :
                case DISPATCHING_SINGLE_MESSAGE :
                    Buffer buffer = currentChunkBuffer().getBuffer();
                    return currentMessageLimit - buffer.position();
                case WAITING_NEXT_MESSAGE_CHUNK :
                    return 0;
                case READING_CHUNKED_MESSAGE_FINISHED :
                case READING_SINGLE_MESSAGE_FINISHED :
                case PACKET_FINISHED :
                    return -1;
                case PACKET_ABORTED :
                    throw new IOException("Message is aborted by peer!");
                default :
                    return 0;
            }
        }
    }

    /**
     * Returns the next byte of the current message, blocking when it continues in a chunk not yet
     * received, and -1 at its end. Reaching the limit moves the state machine at once, so the
     * following read already sees the next chunk or the finished state.
     */
    int read() throws IOException {
        synchronized (this){

            while(true){
                switch(state){
                    case DISPATCHING_CHUNKED_MESSAGE :
                    case DISPATCHING_SINGLE_MESSAGE :
                        ChunkBuffer chunk = currentChunkBuffer();
                        Buffer buffer = chunk.getBuffer();
                        int res = buffer.get();
                        if(buffer.position() >= currentMessageLimit){

                            switch(state){
                                case DISPATCHING_SINGLE_MESSAGE :
                                    setReadingSingleMessageFinished();
                                    break;
                                case DISPATCHING_CHUNKED_MESSAGE :
                                    // The message ends in this chunk unless the chunk lacks flag
                                    // 32, or the message is the chunk's last and its size word at
                                    // limit - 6 has bit 0x8000.
                                    if(chunk.is(32) &&
                                       (currentMessageLimit < buffer.limit() - 6 ||
                                        (BufferUtils.getUnsignedShort(buffer, buffer.limit() - 6) & 0x8000) == 0)){
                                        setReadingChunkedMessageFinished();
                                        break;
                                    }

                                    // The chunk is released and the cursor advanced before the
                                    // flag 64 check, so its buffer is finished even when the
                                    // packet ends here.
                                    moveToNextChunk();
                                    if(!chunk.is(64)){
                                        packetFinished();
                                    }
                                    else{
                                        ChunkBuffer nextChunk = currentChunkBuffer();
                                        if(nextChunk == null){
                                            // The continuation has not arrived; the next read
                                            // waits, and chunkReceived sets the limit from the
                                            // arriving chunk.
                                            state = WAITING_NEXT_MESSAGE_CHUNK;
                                        }
                                        else{
                                            setMessageLimit(nextChunk);
                                            // A continuation with no bytes for this message ends
                                            // it immediately.
                                            if(nextChunk.getBuffer().position() >= currentMessageLimit){
                                                if(nextChunk.is(64)){
                                                    setReadingChunkedMessageFinished();
                                                }
                                                else{
                                                    packetFinished();
                                                }
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                        return res;
                    case WAITING_NEXT_MESSAGE_CHUNK :
                        // Checked before each wait so a closed connection does not leave the
                        // reader blocked.
                        if(connection.isClosed()){
                            throw new IOException("Connection is closed.");
                        }

                        try {
                            // Released by notifyAll in chunkReceived, aborted or connectionClosed;
                            // the loop then re-reads state, which also covers spurious wakeups.
                            wait();
                        } catch (InterruptedException e){
                            // The interrupt flag is restored before converting to
                            // InterruptedIOException, so callers can still see it.
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException("Interrupted while waiting for the next chunk.");
                        }
                        continue;
                    case READING_CHUNKED_MESSAGE_FINISHED :
                    case READING_SINGLE_MESSAGE_FINISHED :
                    case WAITING_END_OF_CHUNKED_MESSAGE :
                    case WAITING_MESSAGE_START :
                    case BUFFERING_CHUNKED_MESSAGE :
                    case PACKET_FINISHED :
                        // -1 marks the end of the current message only; the packet may still hold
                        // later messages.
                        return -1;
                    case PACKET_ABORTED :
                        throw new IOException("Message is aborted by peer!");
                }
            }
        }
    }

    /**
     * Copies up to len bytes, following a chunked message across chunks already held; it blocks
     * only when nothing was copied and returns -1 only when nothing was copied and the message
     * ended. Example: 6 bytes left in the chunk, len 8 and the continuation present copy 6, move
     * to the next chunk, copy 2 and return 8; without the continuation it returns 6 instead of
     * waiting.
     */
    public int read(byte b[], int off, int len) throws IOException {
        int result = 0;
        synchronized (this){

            while(true){
                switch(state){
                    case DISPATCHING_CHUNKED_MESSAGE :
                    case DISPATCHING_SINGLE_MESSAGE :

                        ChunkBuffer chunk = currentChunkBuffer();
                        Buffer buffer = chunk.getBuffer();

                        // Never more than this or len is copied from the chunk.
                        final int messageAvailable = currentMessageLimit - buffer.position();
                        if(messageAvailable < len){
                            buffer.get(b, off, messageAvailable);
                            off += messageAvailable;
                            len -= messageAvailable;
                            result += messageAvailable;
                        }
                        else{
                            buffer.get(b, off, len);
                            result += len;
                            len = 0;
                        }

                        if(buffer.position() >= currentMessageLimit){

                            switch(state){
                                case DISPATCHING_SINGLE_MESSAGE :
                                    setReadingSingleMessageFinished();
                                    return result > 0 ? result : -1;
                                case DISPATCHING_CHUNKED_MESSAGE :
                                    if(chunk.is(32) &&
                                       (currentMessageLimit < buffer.limit() - 6 ||
                                        (BufferUtils.getUnsignedShort(buffer, buffer.limit() - 6) & 0x8000) == 0)){
                                        setReadingChunkedMessageFinished();
                                        return result > 0 ? result : -1;
                                    }

                                    moveToNextChunk();
                                    if(!chunk.is(64)){
                                        packetFinished();
                                    }
                                    else{
                                        ChunkBuffer nextChunk = currentChunkBuffer();
                                        if(nextChunk == null){
                                            state = WAITING_NEXT_MESSAGE_CHUNK;
                                        }
                                        else{
                                            setMessageLimit(nextChunk);
                                            if(nextChunk.getBuffer().position() >= currentMessageLimit){
                                                if(nextChunk.is(64)){
                                                    setReadingChunkedMessageFinished();
                                                }
                                                else{
                                                    packetFinished();
                                                }
                                                // An empty continuation ends the message here.
                                                return result > 0 ? result : -1;
                                            }
                                        }
                                    }
                                    break;
                            }
                        }

                        // Any len left means the chunk ran out and the cursor moved on, so the
                        // loop keeps copying there.
                        if(len == 0){
                            return result;
                        }
                        break;
                    case WAITING_NEXT_MESSAGE_CHUNK :
                        // Returns what was already copied rather than waiting for the next chunk.
                        if(result > 0){
                            return result;
                        }

                        if(connection.isClosed()){
                            throw new IOException("Connection is closed.");
                        }

                        try {
                            wait();
                        } catch (InterruptedException e){
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException("Interrupted while waiting for the next chunk.");
                        }
                        continue;
                    case READING_CHUNKED_MESSAGE_FINISHED :
                    case READING_SINGLE_MESSAGE_FINISHED :
                    case WAITING_END_OF_CHUNKED_MESSAGE :
                    case WAITING_MESSAGE_START :
                    case BUFFERING_CHUNKED_MESSAGE :
                    case PACKET_FINISHED :
                        return result > 0 ? result : -1;
                    case PACKET_ABORTED :
                        throw new IOException("Message is aborted by peer!");
                }
            }
        }
    }

    /**
     * Sets currentMessageLimit for the message starting at the chunk's position. With flag 32 each
     * message body is followed by a 2-byte word whose low 14 bits give its size, ahead of the
     * chunk's last 4 bytes; the walk back from limit - 4 stops at the word of the first message.
     * Without flag 32 the message runs to limit - 4.
     */
    private void setMessageLimit(ChunkBuffer chunk) throws IOException {
        Buffer buffer = chunk.getBuffer();
        if(chunk.is(32)){
            int pos = buffer.position();
            final int beginPos = pos;

            pos = buffer.limit() - 4;
            int header = 0;
            while (pos > beginPos) {
                header = readMessageHeader(buffer, pos, beginPos);
                if(connection.endPoint.log.isDebugOn()){
                    connection.endPoint.log.debug("Message size: " + header);
                }
                pos -= (2 + (header & 0x3FFF));
            }
            // Both bits of 0xC000 set in the first message's word invalidate currentMessage with
            // true, whichever message object it is at the time of the call.
            if((header & 0xC000) == 0xC000 && currentMessage != null){
                currentMessage.invalidate(true);
            }
            currentMessageLimit =  messageLimit(buffer, beginPos, header);

            if(connection.endPoint.log.isDebugOn()){
                connection.endPoint.log.debug("---> Set message limit to: " + currentMessageLimit + "  begin pos is: " + buffer.position() );
            }
        }
        else{
            currentMessageLimit = buffer.limit() - 4;
            if(connection.endPoint.log.isDebugOn()){
                connection.endPoint.log.debug("-2-> Set message limit to: " + currentMessageLimit + "  begin pos is: " + buffer.position() );
            }
        }
    }

    
    /**
     * Rejects a size word that would start before beginPos, which a size chain inconsistent with
     * the chunk produces.
     */
    private int readMessageHeader(Buffer buffer, int pos, int beginPos) throws IOException {
        if(pos - 2 < beginPos){
            throw new IOException("Invalid message size in chunk of packet " + packetId);
        }
        return BufferUtils.getUnsignedShort(buffer, pos - 2);
    }

    /**
     * Rejects a size that would run into the chunk's last 4 bytes. Example: beginPos 12, size 12
     * and buffer limit 30 give 24, within 26.
     */
    private int messageLimit(Buffer buffer, int beginPos, int header) throws IOException {
        int limit = beginPos + (header & 0x3FFF);
        if(limit > buffer.limit() - 4){
            throw new IOException("Invalid message size " + (header & 0x3FFF) + " in chunk of packet " + packetId);
        }
        return limit;
    }

    /**
     * Synchronized so lazy creation yields one response packet when the receiving thread and a
     * dispatching thread both call it.
     */
    private synchronized SendResponseToChunkedPacketImpl getResponsePacket() throws IOException {
        if(responsePacket == null){
            responsePacket = new SendResponseToChunkedPacketImpl(connection);
        }
        return responsePacket;
    }

    private ChunkBuffer currentChunkBuffer(){
        return currentChunk;
    }

    /**
     * Invalidates with false, whereas cancelCurrentMessage and setMessageLimit pass true; clearing
     * the listener keeps notifyAsyncReader from scheduling more reads for this message.
     */
    protected void setReadingChunkedMessageFinished() {
        connection.endPoint.log.debug("reading message finished!!!!!!!!!!!!!!!");
        if(currentMessage != null){
            currentMessage.invalidate(false);
        }
        state = READING_CHUNKED_MESSAGE_FINISHED;
        messageListener = null;
    }

    protected void setReadingSingleMessageFinished() {
        connection.endPoint.log.debug("reading message finished!!!!!!!!!!!!!!!");
        if(currentMessage != null){
            currentMessage.invalidate(false);
        }
        state = READING_SINGLE_MESSAGE_FINISHED;
        messageListener = null;
    }

    /**
     * The connection drops its entry for packetId; the response is returned here only when neither
     * the handler nor the async reader is running, since each returns it when it ends. Every
     * stored chunk buffer is then released.
     */
    protected void packetFinished() {
        connection.endPoint.log.debug("packet finished!!!!!!!!!!!!!!!");
        state = PACKET_FINISHED;
        connection.cleanChunkedPacket(packetId);

        if(!inMessageHandler && !inAsyncReader){
            returnResponse();
        }
        releaseReceivedBuffers();
    }

    /**
     * A packet that never created a response packet has nothing to return; if finishing it fails,
     * only the response packet is cancelled.
     */
    private void returnResponse() {
        if(responsePacket != null){
            try {
                responsePacket.dispatchingFinished();
            }
            catch (IOException e) {
                connection.endPoint.log.error(e.toString(), e);
                responsePacket.cancel();
            }
        }
    }

    /**
     * Each dispatchable message gets a fresh message object and starts without a listener.
     */
    protected void setDispatchingMessageState(int state){
        this.state = state;
        currentMessage = new ChunkedReceiveMessageImpl(this);
        messageListener = null;
    }

    protected int getState() {
        return state;
    }

    /**
     * Writes a confirmation for sequenceNumber into the caller's buffer: the byte 144, then
     * packetId and the sequence number as unsigned shorts. Outside buffering the value is capped
     * at currentPacket + MAX_CONFIRMED_UNREAD_MESSAGES. Example: currentPacket 3, sequenceNumber
     * 20 and lastConfirmedPacket 8 send 13; with lastConfirmedPacket already 13 nothing is
     * written. The buffer is finished in every case.
     */
    protected void sendReadingConfirmation(Buffer buffer, int sequenceNumber) throws IOException {
        if(connection.endPoint.log.isDebugOn()){
            connection.endPoint.log.debug("Sending reading confirmation for: " + sequenceNumber +
                    " on last confirmed: " + lastConfirmedPacket + " last unbroken: " + lastUnbrokenPacket + " ?");
        }

        try{
            synchronized (this) {
                if(sequenceNumber <= lastConfirmedPacket){
                    return;
                }

                if(state != BUFFERING_CHUNKED_MESSAGE &&
                   (sequenceNumber - currentPacket > MAX_CONFIRMED_UNREAD_MESSAGES)){
                    if(currentPacket + MAX_CONFIRMED_UNREAD_MESSAGES <= lastConfirmedPacket){
                        return;
                    }
                    sequenceNumber = currentPacket + MAX_CONFIRMED_UNREAD_MESSAGES;
                }
                lastConfirmedPacket = sequenceNumber;
            }
            if(connection.endPoint.log.isDebugOn()){
                connection.endPoint.log.debug("Sending reading confirmation for packet: " + packetId + " seq num: " + sequenceNumber +" - Yes.");
            }

            buffer.put(144);
            BufferUtils.putUnsignedShort(buffer, packetId);
            BufferUtils.putUnsignedShort(buffer, sequenceNumber);
        }
        finally {
            buffer.finish();
        }
    }

    /**
     * Schedules a confirmation on the endpoint's confirmation executor. Outside buffering it
     * confirms the lower of currentPacket + 10 and lastUnbrokenPacket, returning early when that
     * is already confirmed; in buffering it confirms lastUnbrokenPacket with no cap. The job
     * recomputes the value under the monitor, because state can change before it runs.
     */
    private void sendReadingConfirmation() throws IOException {
        synchronized(this){
            if(state != BUFFERING_CHUNKED_MESSAGE){
                int seqNumber = currentPacket + MAX_CONFIRMED_UNREAD_MESSAGES;
                if(connection.endPoint.log.isDebugOn()){
                    connection.endPoint.log.debug("Sending reading confirmation (2) for: " + seqNumber +
                        " on last confirmed: " + lastConfirmedPacket + " last unbroken: " + lastUnbrokenPacket + " ?");
                }
                if(seqNumber > lastUnbrokenPacket){
                    seqNumber = lastUnbrokenPacket;
                }
                if(seqNumber <= lastConfirmedPacket){
                    return;
                }
            }
        }

            connection.endPoint.executeConfirmationJob(new Runnable(){
                public void run() {
                    int seqNumber;

                    synchronized(ChunkedReceivePacket.this){
                        if(state != BUFFERING_CHUNKED_MESSAGE){
                            seqNumber = currentPacket + MAX_CONFIRMED_UNREAD_MESSAGES;
                            if(seqNumber > lastUnbrokenPacket){
                                seqNumber = lastUnbrokenPacket;
                            }
                        }
                        else{
                            seqNumber = lastUnbrokenPacket;
                        }
                        if(seqNumber <= lastConfirmedPacket){
                            return;
                        }

                        lastConfirmedPacket = seqNumber;
                    }
                    if(connection.endPoint.log.isDebugOn()){
                        connection.endPoint.log.debug("Sending reading confirmation (2) for packet: " + packetId + " seq num: " + seqNumber +" - Yes.");
                    }

                    try{
                        Buffer buffer = connection.transportConn.getBufferedOutput();
                        try{
                            buffer.put(144);
                            BufferUtils.putUnsignedShort(buffer, packetId);
                            BufferUtils.putUnsignedShort(buffer, seqNumber);
                        }
                        finally{
                            buffer.finish();
                        }
                    }
                    catch (IOException e){
                        connection.endPoint.log.error(e.toString(), e);
                        // A failed write cancels the packet.
                        cancel();
                    }
                }
            });

    }

    /**
     * Used for a peer abort and by cancel(): waiting readers wake and see PACKET_ABORTED, which
     * makes read and available throw; the connection drops the packet and the buffers are
     * released.
     */
    private void aborted() {
        state = PACKET_ABORTED;
        synchronized (this) {
            this.notifyAll();
        }
        connection.cleanChunkedPacket(packetId);
        if(responsePacket != null){
            responsePacket.discardBuffer();
        }
        releaseReceivedBuffers();
    }

    /**
     * Same as aborted, but called under the monitor and without cleanChunkedPacket.
     */
    synchronized void connectionClosed() {
        state = PACKET_ABORTED;
        this.notifyAll();
        if(responsePacket != null){
            responsePacket.discardBuffer();
        }
        releaseReceivedBuffers();
    }

    /**
     * Each buffer is finished in its own try, so a failure is logged and the rest are still
     * released.
     */
    protected void releaseReceivedBuffers(){
        ChunkBuffer chunk = chunksList;
        while(chunk != null){
            try {
                chunk.getBuffer().finish();
            }
            catch (Exception e1) {
                connection.endPoint.log.error(e1.toString(), e1);
            }
            chunk = chunk.next;
        }
        chunksList = null;
    }

    /**
     * Inserts in ascending order, before the first chunk with an equal or higher sequence number,
     * and returns whether the chunk extended the gap-free run at lastUnbrokenPacket + 1; if so,
     * the run is stretched over directly following chunks already held. Example:
     * lastUnbrokenPacket 2 with chunks 4 and 5 held; chunk 3 makes it 5 and returns true.
     */
    private boolean insertInList(ChunkBuffer chunk){
        ChunkBuffer l = chunk;
        final int chunkSequence = l.getSequenceNumber();
        if(chunksList == null){
            chunksList = l;
            // The first chunk of an empty list counts only when it is the one being waited for.
            if(chunkSequence == currentPacket){
                currentChunk = l;
                lastUnbrokenPacket = chunkSequence;
                return true;
            }
            return false;
        }

        if(chunksList.getSequenceNumber() > chunkSequence){
            chunk.next = chunksList;
            chunksList = l;
        }
        else {
            ChunkBuffer lPreviousChunk = chunksList;
            ChunkBuffer lCurrentChunk;
            while((lCurrentChunk = lPreviousChunk.next) != null){
                if(lCurrentChunk.getSequenceNumber() >= chunkSequence){
                    break;
                }
                lPreviousChunk = lCurrentChunk;
            }
            l.next = lPreviousChunk.next;
            lPreviousChunk.next = l;
        }

        if(chunkSequence == lastUnbrokenPacket + 1){
            if(chunkSequence == currentPacket){
                currentChunk = chunk;
            }
            //search for new last unbroken and return true
            while(l.next != null && (l.next.getSequenceNumber() - l.getSequenceNumber()) == 1){
                l = l.next;
            }
            lastUnbrokenPacket = l.getSequenceNumber();
            return true;
        }
        return false;
    }

    /**
     * Releases the head chunk, which must be the current one, and expects currentPacket + 1 next.
     * When that chunk is already held it becomes current and a confirmation is scheduled, since
     * the confirmation window moved by one.
     */
    private void moveToNextChunk() throws IOException {
        currentChunkBuffer().getBuffer().finish();
        chunksList = chunksList.next;
        currentPacket = currentPacket + 1;
        if(chunksList != null && chunksList.getSequenceNumber() == currentPacket){
            currentChunk = chunksList;
            sendReadingConfirmation();
        }
        else{
            currentChunk = null;
        }
    }

    /**
     * Only the current message with a listener is cancelled; a stale message or one without
     * listener is ignored. Unread bytes are skipped so the cursor reaches the next message, and a
     * failed skip cancels the packet.
     */
    void cancelCurrentMessage(ChunkedReceiveMessageImpl message) {
        synchronized (this){
            if(message != currentMessage || messageListener == null){
                return;
            }
            message.invalidate(true);
            switch(state){
                case DISPATCHING_CHUNKED_MESSAGE :
                case DISPATCHING_SINGLE_MESSAGE :
                    try {
                        skipEndOfMessage();
                    } catch (IOException e){
                        connection.endPoint.log.error(e.toString(), e);
                        cancel();
                    }
                    break;
                default :
                 break;
            }
        }
    }



    /**
     * Sends an abort frame (byte 152, packetId and 0) to the peer, then aborts locally; if writing
     * the frame throws, the error is logged and aborted() is not reached.
     */
    public void cancel() {
        if(state == PACKET_FINISHED || state == PACKET_ABORTED){
            return;
        }

        try {
            Buffer buffer = connection.transportConn.getBufferedOutput();
            try{
                //ABORT
                buffer.put(152);
                BufferUtils.putUnsignedShort(buffer, packetId);
                BufferUtils.putUnsignedShort(buffer, 0);
            }
            finally{
                buffer.finish();
            }
            aborted();
        } catch (IOException e){
            connection.endPoint.log.error(e.toString(), e);
        }
    }

    /**
     * Ignores listeners for any message object other than currentMessage.
     */
    void setMessageReaderListener(ChunkedReceiveMessageImpl message, MessageReaderListener listener) throws IOException {
        synchronized (this){
            if(message != currentMessage){
                return;
            }

            messageListener = listener;
        }
    }

    /**
     * Called under the monitor: a running reader task is told to loop once more through
     * dataReceived; otherwise one is scheduled on the endpoint's executor.
     */
    private void notifyAsyncReader() {
        if(messageListener == null){
            return;
        }

        if(inAsyncReader){
            dataReceived = true;
        }
        else{
            inAsyncReader = true;
            connection.endPoint.execute(this);
        }
    }

    /**
     * Each pass clears dataReceived and calls the listener outside the monitor so it can read. If
     * the listener read to the end of the message while no handler runs, the cursor moves on and a
     * newly ready message is dispatched on this thread. The loop repeats while chunkReceived
     * signalled more data and bytes are available.
     */
    public void run() {
        try{
            do{
                dataReceived = false;
                messageListener.dataReceived(currentMessage);
                boolean dispatchToApplication = false;
                synchronized (this){
                    if(!inMessageHandler && (state == READING_CHUNKED_MESSAGE_FINISHED || state == READING_SINGLE_MESSAGE_FINISHED)){
                        moveToNextMessage();
                        dispatchToApplication = state == DISPATCHING_CHUNKED_MESSAGE || state == DISPATCHING_SINGLE_MESSAGE;
                    }
                }
                if(dispatchToApplication){
                    dispatchMessageToApplication0();
                }
            }
            while(dataReceived && available() > 0);
        }
        catch (Throwable e){
            connection.endPoint.log.error(e.toString(), e);
            cancel();
            return;
        }

        // inAsyncReader is cleared under the monitor together with the dataReceived check, so data
        // arriving during the exit schedules a new task instead of being missed.
        synchronized (this){
            inAsyncReader = false;
            if(dataReceived){
                notifyAsyncReader();
            }
            else if(state == PACKET_FINISHED && !inMessageHandler){
                returnResponse();
            }
        }
    }


    /**
     * Diagnostic summary of the receive state for log messages.
     */
    public String toString(){
        return "Packet ID: " + packetId + ", State: " + state + ", in message handler: " + inMessageHandler + ", in async reader: " + inAsyncReader +
               ", Current Packet: " + currentPacket + ", Last Unbroken Packet: " + lastUnbrokenPacket + ", Current Buffered Messages: " + currentBufferedMessages +
               ", Last Confirmed Packet: " + lastConfirmedPacket + ", Current Message Limit: " + currentMessageLimit + ", Current Chunk: " + currentChunkBuffer();
    }
}
