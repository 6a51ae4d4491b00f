/*
 * Buffers outgoing bytes into transport buffers and sends them as one packet, split into numbered
 * chunks when the data outgrows a buffer. Data arrives through the DataOutputStream helpers, which
 * route back into this class's write methods, or from an InputStream via sendFromInputStream. Each
 * full buffer goes out through sendMessageChunk, and flushSendStream or sendStreamFinished sends
 * the last one and marks the packet sent. Only MAX_UNCONFIRMED chunks may be unconfirmed at a
 * time: past that, a writer waits in blockWriter or a streamed send is parked, and
 * packetConfirmed, running on another thread, sends the held chunk and wakes the writer. Sync
 * packets also wait in waitForSyncResponse until setSyncResponse, setSyncResponseError or
 * connectionClosed runs.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.transport.Buffer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class SendOutputStream extends DataOutputStream {
	
	protected ConnectionImpl connection;
	
	/**
	 * Chunk window: a chunk may go out only while its sequence number minus lastConfirmedPacket is
	 * below this; with 2 confirmed, chunk 7 has to wait.
	 */
	private static final int MAX_UNCONFIRMED = 5;
	
	/**
	 * Bytes kept free at the end of each buffer for the trailer that prepareSendChunk or
	 * prepareSend appends after the data.
	 */
	protected int footerSize;
	
	protected Buffer buffer;
		
	/**
	 * Set when the first chunk leaves; from then on every chunk carries the packet id and a
	 * sequence number and may be throttled.
	 */
	protected boolean chunked = false;
	
	/**
	 * Sequence number of the latest chunk, 0 for the first; prepareSend raises it once more for
	 * the final chunk.
	 */
	protected int chunkSeqNum;	
	
	/**
	 * Highest chunk sequence number the peer has confirmed; packetConfirmed only ever raises it,
	 * so stale or repeated confirmations change nothing.
	 */
	private int lastConfirmedPacket;
	
	protected boolean syncResponse;
	
	protected boolean sync;
	
	protected boolean acknowledged;
	
	protected String error;
	
	protected Object response;
	
	protected boolean canceled;
	
	protected boolean sent;
	
	/**
	 * Stream whose remaining data packetConfirmed sends after sendFromInputStream stopped at the
	 * window limit; while it is set, direct writes fail and flushSendStream returns without
	 * sending.
	 */
	protected InputStream sendInputStream;
	
	/**
	 * True while a chunk or stream is held back for a confirmation; when it is false,
	 * packetConfirmed disposes the buffer it was given and returns.
	 */
	private boolean waitingConfirmation;
	
	private int packetId;
	
	public SendOutputStream(ConnectionImpl connection, boolean sync, int footerSize) throws IOException{
		// DataOutputStream needs its target at construction, so out is pointed at this object
		// afterwards; writeInt, writeUTF and the like then reach the buffered write methods below.
		super(null);
		
		out = this;
		this.footerSize = footerSize;
		this.connection = connection;
		this.sync = sync;
		if(sync){
			// Sync packets get their id up front; async ones get it only when their first chunk
			// goes out.
			packetId = connection.assignPacketId(this);
		}		
		allocateNewBuffer();
	}
	
	public SendOutputStream(ConnectionImpl connection, Buffer buffer, int footerSize) throws IOException{
		super(null);
		
		out = this;
		this.footerSize = footerSize;
		this.connection = connection;
		this.buffer = buffer;
		// The first byte of every buffer is a placeholder for the header written later at
		// buffer.offset(); allocateNewBuffer reserves it the same way.
		buffer.put(0);
	}

	public void write(int b) throws IOException {
		checkClosed();
		if(sendInputStream != null){
			throw new IOException("Can't write to a message/packet, which is filled from a InputStream");
		}
		try{
			// Only the footer space is left, so the full buffer goes out as a chunk and the byte
			// lands in a fresh one.
			if(buffer.remaining() <= footerSize){			
					sendMessageChunk();				
					allocateNewBuffer();
				}
				buffer.put(b);
		}catch(Throwable t){
			// If another thread canceled or finished the packet, the caller gets "Sending
			// aborted." instead of the transport error; other throwables are wrapped in an
			// IOException.
			checkClosed();
			throw t instanceof IOException ? (IOException)t : new IOException(t.toString());
		}
	}
	
	public void write(byte[] data, int offset, int len) throws IOException{
		checkClosed();
		if(sendInputStream != null){
			throw new IOException("Can't write to a message/packet, which is filled from a InputStream");
		}
		
		if(connection.endPoint.log.isDebugOn()){
			connection.endPoint.log.debug(new StringBuffer().append("write ").
				append("at buffer pos: ").append(buffer.position()).
					append(" remainig: ").append(buffer.remaining()).
						append(" data len: ").append(len).toString());
		}		
		try{
			// Bytes that fit before the footer: with 100 remaining, a footer of 6 and len 150, 94
			// bytes are put, the chunk is sent, and the recursion writes the other 56 into a new
			// buffer.
			int room = buffer.remaining() - footerSize;
			if(len <= room){
				if(connection.endPoint.log.isDebugOn()){
					connection.endPoint.log.debug(new StringBuffer().
							append("remainig <= len - ").append(room).toString());
				}
				buffer.put(data, offset, len);
			}else{
				if(connection.endPoint.log.isDebugOn()){
					connection.endPoint.log.debug(new StringBuffer().append("remainig > len - ").
						append(room).toString());
				}
				buffer.put(data, offset, room);
				sendMessageChunk();
				allocateNewBuffer();
				write(data, offset + room, len - room);
			}			
		}catch(Throwable t){
			checkClosed();
			throw t instanceof IOException ? (IOException)t : new IOException(t.toString());
		}	
	}
	
	void sendFromInputStream(InputStream in) throws IOException {
		checkClosed();
		if(sendInputStream != null){
			throw new IOException("Can't send more than one stream in a single message/packet!");
		}
		connection.endPoint.log.debug(new StringBuffer().
			append("Begin async writing at chunk seqNum: ").append(chunkSeqNum).
				append(" buffer position: ").append(buffer.position()).toString());
		try{
			// readFrom fills up to the room before the footer, and its result says whether another
			// chunk follows; false leaves the tail for flushSendStream to send as the last chunk.
			while(buffer.readFrom(in, buffer.remaining() - footerSize)){
				synchronized (this) {
					// The next chunk would get chunkSeqNum + 1 and block at a gap of
					// MAX_UNCONFIRMED, so at one less the stream is parked, left open, for
					// packetConfirmed to continue; chunkSeqNum 4 with lastConfirmedPacket 0 parks
					// here.
					if(chunked && chunkSeqNum - lastConfirmedPacket >= MAX_UNCONFIRMED - 1){
						sendInputStream = in;
						waitingConfirmation = true;
						return;
					}
				}
				sendMessageChunk();
				synchronized (this) {
					// Checked again after the send, when the buffer is already finished and
					// packetConfirmed will fill a new one.
					if(chunked && chunkSeqNum - lastConfirmedPacket >= MAX_UNCONFIRMED - 1){
						sendInputStream = in;
						waitingConfirmation = true;
						return;
					}
				}
				allocateNewBuffer();
			}			
			try {				
				flushSendStream(true);
			} finally{
				in.close();
			}			
		}catch(Throwable e){
			// On any failure the stream is closed and the packet canceled, so the peer gets a
			// cancel chunk if chunks have already gone out.
			try {
				in.close();
			} catch (IOException ce) {
			}
			checkClosed();
			cancel0();
			throw e instanceof IOException ? (IOException)e : new IOException(e.toString());
		}		
	}
	
	Buffer getBuffer() {
		return buffer;
	}
	
	protected void allocateNewBuffer() throws IOException{
		Buffer b = connection.transportConn.getBufferedOutput();
		b.put(0);
		buffer = b;
	}
	
	protected void sendMessageChunk() throws IOException {
		if(!chunked){
			// A sync response keeps the id it was given and passes it to mapPacketId instead of
			// drawing a new one.
			if(!sync && ! syncResponse ){
				packetId = connection.assignPacketId(this);
			} else if(syncResponse){
				connection.mapPacketId(this, packetId);
			}
			chunkSeqNum = 0;
			chunked = true;
			prepareSendChunk();
		}else{
			chunkSeqNum++;
			prepareSendChunk();
			// A true result means blockWriter waited and packetConfirmed already sent this chunk
			// through a new buffer, so it must not be finished here.
			if(blockWriter(chunkSeqNum)){			
				return;
			}
		}
		if(connection.endPoint.log.isDebugOn()){
			connection.endPoint.log.debug(new StringBuffer().
					append("Sending chunk num: ").append(chunkSeqNum).
						append(" [").append(buffer.offset()).append(" - ").
							append(buffer.position()).append("]").toString());
		}
		buffer.finish();		
	}

	protected void flushSendStream(boolean fin) throws IOException{
		if(canceled){
			throw new IOException("Sending aborted.");
		}
		// A parked stream is completed by sendStreamFinished, and a packet is sent only once.
		if(sent || sendInputStream != null){
			return;
		}		
		prepareSend();
		try {
			// As in sendMessageChunk, a true result means packetConfirmed already sent the last
			// chunk.
			if(chunked && fin && blockWriter(chunkSeqNum)){
				return;
			}
			if(connection.endPoint.log.isDebugOn()){
				connection.endPoint.log.debug(new StringBuffer().append("Sending last chunk num: ").
						append(chunkSeqNum).append(" [").append(buffer.offset()).
							append(" - ").append(buffer.position()).append("], packetId: ").
								append(packetId).append(", header:").append(buffer.get(buffer.offset())).toString());
			}
			buffer.finish();
		} finally {
			// Marked sent even if the send failed, so later writes fail and cancel0 does nothing.
			setSent();
		}
	}

	/**
	 * Clears the connection's registration of the id once it is no longer needed. For sync packets
	 * this waits for the response as well, and setSyncResponse clears it if the response comes
	 * later, so exactly one of the two does it. Async packets clear it only when chunked, because
	 * only then was an id assigned.
	 */
	private void setSent(){
		boolean copyBuffer; 
		synchronized(this){
			sent = true;			
			if(sync){
				copyBuffer = acknowledged;
			} else {
				copyBuffer = chunked;
			} 
		}
		if(copyBuffer){
			connection.clearSentPacket(packetId);
		}
	}
	protected void prepareSendChunk() throws IOException{
		BufferUtils.putUnsignedShort(buffer, packetId);
		BufferUtils.putUnsignedShort(buffer, chunkSeqNum);
		putChunkHeader();
	}
	
	protected void prepareSend() throws IOException {
		Buffer buf = buffer;
		// The last chunk of a chunked packet gets the next sequence number; an unchunked sync
		// packet or sync response carries only the id, and an unchunked async packet carries
		// neither.
		if(chunked){
			chunkSeqNum++;
			BufferUtils.putUnsignedShort(buf, packetId);
			BufferUtils.putUnsignedShort(buf, chunkSeqNum);
		}else{
			if(sync || syncResponse){			
				BufferUtils.putUnsignedShort(buf, packetId);
			}
		}
		putSendHeader();
	}
	
	protected void putChunkHeader() throws IOException{
		buffer.put(buffer.offset(), BufferUtils.makeSingleMessageHeader(sync, false, true, false));
	}
	
	protected void putSendHeader() throws IOException {
		buffer.put(buffer.offset(), BufferUtils.makeSingleMessageHeader(sync, false, chunked, true));
	}

	protected int getCurrentPossition(){
		return buffer.position();
	}	
	
	void setSyncResponsePacketId(int packetId){
		syncResponse = true;
		this.packetId = packetId;		
	}
	
	boolean isSync() {
		return sync;
	}

	boolean isSyncResponse() {
		return syncResponse;
	}	
	
	int getPacketId(){
		return packetId;
	}
	
	public Connection getConnection() {
		return connection;
	}
	
	/**
	 * Returns true only if it had to wait, which tells the caller that packetConfirmed sent the
	 * chunk in the meantime; lastConfirmedPacket 2 with seqNum 7 gives 5 and waits until a
	 * confirmation of 3 or higher arrives.
	 */
	private synchronized boolean blockWriter(int seqNum) throws IOException{	
		boolean ret = false;
		while(seqNum - lastConfirmedPacket >= MAX_UNCONFIRMED){
			if(canceled) throw new IOException("Sending aborted.");
			if(connection.endPoint.log.isDebugOn()){
				connection.endPoint.log.debug(new StringBuffer().
					append("Blocking writer at seqNum: ").append(seqNum).
						append(". Last confirmed: ").append(lastConfirmedPacket).toString());
			}			
			ret = true;
			waitingConfirmation = true;
			try{
				wait();
			}catch(InterruptedException e){
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted while waiting for confirmation.");
			}
		}
		return ret;
	}
	
	/**
	 * Runs at most once and never after the packet was sent; notifyAll wakes waiting writers so
	 * they see canceled.
	 */
	public void cancel0(){
		synchronized (this) {
			if(canceled || sent){
				return;
			}
			canceled = true;
			closeInputStream();
			notifyAll();
		}		
		if(!connection.isClosed()){
			connection.clearSentPacket(packetId);
		}
		// If nothing has reached the peer or the connection is gone, the buffer is simply dropped.
		// Otherwise a cancel chunk with the next sequence number is sent, reusing the current
		// buffer unless it is already finished.
		if(!chunked || connection.isClosed()){
			discardBuffer0();
		} else {
			if(buffer.finished()){
				try {
					allocateNewBuffer();
				} catch (IOException e) {
					connection.endPoint.log.error(e.toString(), e);
					return;
				}
			}
			chunkSeqNum++;
			// Rewinding to the offset drops any unsent data.
			buffer.position(buffer.offset());
			// header of the chunk that cancels the packet
			buffer.put(152);
			BufferUtils.putUnsignedShort(buffer, packetId);
			BufferUtils.putUnsignedShort(buffer, chunkSeqNum);
			try {
				buffer.finish();
			} catch (IOException e) {
				connection.endPoint.log.error(e.toString(), e);
			}
		}
	}	
	/**
	 * Receives the highest confirmed chunk and a fresh buffer; the buffer either carries held data
	 * out or is disposed.
	 */
	void packetConfirmed(int lastConfirmedPacket, Buffer newBuffer) {	
		if(connection.endPoint.log.isDebugOn()){
			connection.endPoint.log.debug(new StringBuffer().
				append("Confiriming chunk: ").append(lastConfirmedPacket).
					append(". Last confirmed is: ").append(this.lastConfirmedPacket).toString());
		}
		synchronized(this){
			if(lastConfirmedPacket > this.lastConfirmedPacket){
					this.lastConfirmedPacket = lastConfirmedPacket;
			}
			if(!waitingConfirmation || canceled){		
				connection.endPoint.log.debug(" No one is waiting for confirmation !!!!");
				BufferUtils.disposeBuffer(newBuffer);				
				return;
			}
			if(chunkSeqNum - this.lastConfirmedPacket >= MAX_UNCONFIRMED){
				if(connection.endPoint.log.isDebugOn()){
					connection.endPoint.log.debug(new StringBuffer().
							append(" Still cannot send: ").append(chunkSeqNum).append("-")
								.append(this.lastConfirmedPacket).append(">=").append(MAX_UNCONFIRMED).toString());
				}
				BufferUtils.disposeBuffer(newBuffer);
				return;
			}
			try {
				// A writer is waiting in blockWriter with its chunk prepared; the chunk goes out
				// through newBuffer and the writer is woken, and the true result of blockWriter
				// keeps it from finishing the old buffer.
				if(sendInputStream == null){
					if(connection.endPoint.log.isDebugOn()){
						connection.endPoint.log.debug(new StringBuffer().append("Sending (2) chunk num: ").
							append(chunkSeqNum).append(" [").append(buffer.offset()).
								append(" - ").append(buffer.position()).append("]").toString());
					}
					buffer.replace(newBuffer);
					newBuffer.finish();					
					notifyAll();
					waitingConfirmation = false;
					return;
				}
				// The parked stream's last chunk already went out, so newBuffer becomes the buffer
				// and is filled below, outside the lock.
				if((buffer == null)||buffer.finished()){				
					buffer = newBuffer;
					resetCurrentMessageBeginPos();
					waitingConfirmation = false;
				}else{
					// The chunk held back by the first check in sendFromInputStream is still
					// unsent. After replace its offset may differ, so adjustOffset gets the shift.
					// waitingConfirmation stays true, so the next confirmation reads on.
					int chunkBeginPos = buffer.offset();
					buffer.replace(newBuffer);
					buffer = newBuffer;
					adjustOffset(chunkBeginPos - buffer.offset());
					chunkSeqNum++;					
					prepareSendChunk();					
					if(connection.endPoint.log.isDebugOn()){
						connection.endPoint.log.debug(new StringBuffer().append("Sending (3) chunk num: ").
							append(chunkSeqNum).append(" [").append(newBuffer.offset()).
								append(" - ").append(newBuffer.position()).append("]").toString());
					}
					buffer.finish();
					return;
				}
			} catch (IOException e) {
				connection.endPoint.log.error(e.toString(), e);
				BufferUtils.disposeBuffer(newBuffer);
				cancel0();
				return;
			}
		}
		
		// The stream is read outside the lock because the read may block; finish and the flag are
		// set under the lock so a concurrent confirmation sees both together.
		try{
			buffer.put(0);
			boolean hasMore = buffer.readFrom(sendInputStream, buffer.remaining() - footerSize);
			if(hasMore){
				chunkSeqNum++;
				prepareSendChunk();				
				if(connection.endPoint.log.isDebugOn()){
					connection.endPoint.log.debug(new StringBuffer().append("Sending (4) chunk num: ").
							append(chunkSeqNum).append(" [").append(buffer.offset()).
								append(" - ").append(buffer.position()).append("]").toString());
				}
				synchronized(this){
					buffer.finish();
					waitingConfirmation = true;
				}
			}else{
				sendStreamFinished();
			}
		}catch (IOException e) {
			connection.endPoint.log.error(e.toString(), e);
			cancel0();
			return;
		}
	}
		
	/**
	 * Sends the final chunk of a streamed packet; the finally closes and drops the stream and
	 * marks the packet sent even on failure.
	 */
	protected void sendStreamFinished() throws IOException {	
		try{
			prepareSend();
			if(connection.endPoint.log.isDebugOn()){
				connection.endPoint.log.debug(new StringBuffer().
						append("Sending (5) chunk num: ").append(chunkSeqNum).
							append(" [").append(buffer.offset()).append(" - ").
								append(buffer.position()).append("]").toString());
			}			
			buffer.finish();
		}finally{
			closeInputStream();
			sendInputStream = null;
			setSent();
		}
	}
	
	/**
	 * Hook for a subclass to move its message start when packetConfirmed puts a new buffer in
	 * place; it does nothing here.
	 */
	protected void resetCurrentMessageBeginPos(){		
	}
	
	/**
	 * Hook receiving the old buffer offset minus the new one after a buffer swap; it does nothing
	 * here.
	 */
	protected void adjustOffset(int shift){
	}

	void cancel() {
		cancel0();
	}
	
	/**
	 * Once chunks have gone out the peer has to be told, so a chunked packet is canceled instead
	 * of silently discarded.
	 */
	void discardBuffer(){
		if(chunked){
			cancel0();
		}else {
			discardBuffer0();
		}
	}

	/**
	 * The buffer is detached under the lock so only one caller finishes it; rewinding to the
	 * offset drops the written bytes, and errors are ignored.
	 */
	protected void discardBuffer0(){
		Buffer localBuffer = null;
		synchronized(this){
			localBuffer = buffer;
			buffer = null;
		}
		if(localBuffer != null){
			try{
				localBuffer.position(localBuffer.offset());
				localBuffer.finish();
			}catch(Exception e){				
			}
		}
	}
	/**
	 * Returns the object passed to setSyncResponse, or throws the error set by
	 * setSyncResponseError or connectionClosed.
	 */
	protected Object waitForSyncResponse() throws IOException{
		if(connection.endPoint.log.isDebugOn() ){
			connection.endPoint.log.debug(new StringBuffer().
				append("Waiting for response on packet: ").append(packetId).toString());
		}
		synchronized(this){
			// Waits until an acknowledgement, a cancel or a closed connection; an interrupt ends the
			// wait with an InterruptedIOException and keeps the thread's interrupt status.
			while(!acknowledged){
				if(connection.isClosed()){
					throw new IOException("Connection is closed !");
				}
				if(canceled){
					throw new IOException(error != null ? error : "Message canceled.");
				}
				try{
					wait();					
				}catch(InterruptedException e){
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("Interrupted while waiting for the response.");
				}
			}
		}		
		if(error!=null){			
			throw new IOException(error);
		}
		return response;
	}
	
	void setSyncResponseError(String errorMsg) {
		// Only sync packets wait for a response; setting acknowledged and canceled ends both
		// waitForSyncResponse and blockWriter.
		if(!sync){
			return;
		}
		synchronized(this){
			acknowledged = true;
			error = errorMsg;
			canceled = true;
			closeInputStream();
			notifyAll();
		}		
		connection.clearSentPacket(packetId);
		discardBuffer0();
	}

	void setSyncResponse(Object resonseObject) {
		boolean copyBuffer = false;
		synchronized(this){
			acknowledged = true;
			response = resonseObject;
			// If sending has already finished, setSent skipped clearing the id, so it is cleared
			// here.
			if(sent){
				copyBuffer = true;
			}
			notifyAll();
		}
		if(copyBuffer){
			connection.clearSentPacket(packetId);
		}
	}

	void connectionClosed(String reason){
		synchronized (this) {
			canceled = true;
			// For sync packets the reason becomes the error that waitForSyncResponse throws.
			if(sync){
				acknowledged = true;
				error = reason;
			}
			closeInputStream();
			notifyAll();
		}
		discardBuffer0();
	}
	
	/**
	 * FilterOutputStream's flush and close would call out, which is this object, and recurse;
	 * packets are sent by flushSendStream instead.
	 */
	public void flush() throws IOException {		
		//NOOP		
	}
	
	public void close() throws IOException {
		//NOOP
	}
	
	/**
	 * written is DataOutputStream's byte counter, raised by its writeXxx helpers.
	 */
	protected int getWritten(){
		return written;
	}

	protected void clearWritten(){
		written = 0;
	}
	private void closeInputStream(){
		if(sendInputStream != null){
			try {
				sendInputStream.close();
			} catch (IOException e) {
			}
		}		
	}
	
	private void checkClosed() throws IOException{
		if(isClosed()){
			throw new IOException("Sending aborted.");
		}
	}

	protected boolean isClosed() {
		return canceled || sent;
	}
	
	public String toString(){
		return new StringBuffer().append(sync ? "Sync" : syncResponse ? "Sync Response" : "Async").append(", Packet Id: ").
			append(packetId).append(", Chunked: ").append(chunked).append(", ").
				append(chunked ? new StringBuffer().append("Current Cunk Num: ").append(chunkSeqNum).
						append(", Last Confirmed Chunk: ").append(lastConfirmedPacket).append(", ").toString() : "").
					append(syncResponse ? new StringBuffer().append("Ackonwledged: ").append(acknowledged).append(", ").toString() : "").
						append("Sent: ").append(sent).append(", Canceled: ").append(canceled).toString();
	}
	
}
