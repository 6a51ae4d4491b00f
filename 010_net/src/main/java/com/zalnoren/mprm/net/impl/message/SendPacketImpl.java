/*
 * Packs several messages into one outgoing packet on top of the chunked sending it inherits. Each
 * message is written as its type code, an optional type name and its data, followed by a two-byte
 * size that finishCurrentMessage writes when the next message begins or the packet is sent.
 * currChunkMessageNum counts the messages in the current chunk and decides between single-message
 * and multi-message headers. A message that outgrows the buffer continues in the next chunk, and
 * prepareSendChunk then records its partial size.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.net.transport.Buffer;

import java.io.IOException;

public class SendPacketImpl extends SendOutputStream implements Packet {		
	
	private int allMessageNum;
	
	/**
	 * Messages started in the current chunk; putChunkHeader resets it to 1 when a message
	 * continues into the next chunk, and to 0 otherwise.
	 */
	private int currChunkMessageNum = 0;
	
	/**
	 * Buffer position where the current message's bytes begin, used to compute its size.
	 */
	private int currentMessageBeginPos;
	
	private Message currentMessage;
	
	public SendPacketImpl(ConnectionImpl connection, boolean sync) throws IOException{
		// Footer of 6 bytes: the message size, packet id and sequence number, at two bytes each.
		super(connection, sync, 6);
		allMessageNum = 0;
	}
	
	public SendPacketImpl(ConnectionImpl connection, Buffer buffer) throws IOException{
		super(connection, buffer, 6);
		allMessageNum = 0;
	}
	
	public void addMessage(Message msg) {
		if(msg == null || msg instanceof SendMessageImpl){
			return;
		}
		try {
			beginMessage();
			currentMessage = msg;
			int tc = msg.getTypeCode();
			write(tc);
			// type code 255: the type name follows as a string
			if(tc == 255) BufferUtils.writeMessageType(this, msg.getType());
			write(msg.getData());
		} catch (IOException e) {
			// IOExceptions are rethrown unchecked.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public Message getMessage(int msgNum) {
		// Only the latest message is still held, and only until the next one begins or it is
		// finished.
		if(msgNum == allMessageNum - 1){
			return currentMessage;
		}
		return null;
	}

	public int getSize() {
		return allMessageNum;
	}

	public Message beginMessage(int typeCode) throws IOException {
		beginMessage();
		currentMessage = new SendMessageImpl(typeCode, false);
		((SendMessageImpl)currentMessage).init(this);
		return currentMessage;
	}
	public Message beginMessage(String type) throws IOException {
		beginMessage();
		currentMessage = new SendMessageImpl(type, false);
		((SendMessageImpl)currentMessage).init(this);
		return currentMessage;
	}

	/**
	 * Sync packets return whatever sendSync returns; async ones return null.
	 */
	public Packet sendPacket() throws IOException {
		if(sync){
			return getConnection().sendSync(this);
		}
		getConnection().send(this);
		return null;
	}

	public void flushMessages() throws IOException {
		if(sync){
			throw new IOException("This method is not applicable for synchronous packets.");
		}
		if(currChunkMessageNum == 0 && currentMessage == null){
			return;
		}
		// Closing the message leaves currentMessage null, and raising the count makes
		// putChunkHeader pick the multi-message header even for a single message.
		finishCurrentMessage();
		currChunkMessageNum++;
		sendMessageChunk();
		allocateNewBuffer();		
	}

	public boolean hasMoreMessages() {
		return false;
	}

	public Message getNextMessage() {
		return null;
	}

	public void cancel() {
		super.cancel();
	}

	protected void allocateNewBuffer() throws IOException{
		super.allocateNewBuffer();
		currentMessageBeginPos = getCurrentPossition();
	}

	protected void prepareSendChunk() throws IOException {
		connection.endPoint.log.debug("Preparing message chunk:");
		if(currChunkMessageNum > 1 && currentMessage != null){
			// A message split across chunks gets its partial size with the high bit set when the
			// chunk also holds earlier messages; a begin of 40 and a position of 100 give 60 |
			// 0x8000 = 0x803C.
			int size = (getCurrentPossition() - currentMessageBeginPos) | 0x00008000;
			if(connection.endPoint.log.isDebugOn()){
				connection.endPoint.log.debug(new StringBuffer().append("writing message size at: ").
					append(buffer.position()).append(" size: ").append(size).toString());
			}
			BufferUtils.putUnsignedShort(buffer, size);
		}
		super.prepareSendChunk();
	}
	
	protected void putChunkHeader() throws IOException {
		if(currChunkMessageNum == 1){			
			buffer.put(buffer.offset(), BufferUtils.makeSingleMessageHeader(sync, syncResponse, true, false));
		}else{
			buffer.put(buffer.offset(), BufferUtils.makeMultiMessageHeader(sync, syncResponse, true, false));
		}
		currChunkMessageNum = currentMessage == null ? 0 : 1;
	}

	protected void prepareSend() throws IOException{
		// A lone message's size is not written; putSendHeader then marks the chunk as
		// single-message.
		if(currChunkMessageNum > 1){
			finishCurrentMessage();
		}
		currentMessage = null;
		super.prepareSend();
	}
	
	protected void putSendHeader() throws IOException {
		if(currChunkMessageNum == 1){			
			buffer.put(buffer.offset(), BufferUtils.makeSingleMessageHeader(sync, syncResponse, chunked, true));
		}else{
			buffer.put(buffer.offset(), BufferUtils.makeMultiMessageHeader(sync, syncResponse, chunked, true));
		}
	}
	
	
	protected void resetCurrentMessageBeginPos() {
		// Skips the header byte at the offset.
		currentMessageBeginPos = buffer.offset() + 1;
	}
	
	protected void adjustOffset(int delta){
		// delta is the old offset minus the new one, so the start keeps its place relative to the
		// new buffer.
		currentMessageBeginPos -= delta;
	}

	private void beginMessage() throws IOException{
		if(canceled || sent){
			throw new IOException("Already sent.");
		}
		finishCurrentMessage();
		// The buffer is full, so the finished previous messages are sent first, and the increment
		// forces the multi-message header.
		if(buffer.remaining() <= footerSize){
			currChunkMessageNum++;
			sendMessageChunk();
			allocateNewBuffer();
		}
		clearWritten(); 
		currentMessageBeginPos = getCurrentPossition();
		if(connection.endPoint.log.isDebugOn()){
			connection.endPoint.log.debug(new StringBuffer().append("begin message at pos: ").
					append(currentMessageBeginPos).toString());
		}
		allMessageNum++;
		currChunkMessageNum++;		
	}
	
	
	private void finishCurrentMessage() throws IOException{
		if(currentMessage == null){
			return;
		}		
		int size = getCurrentPossition() - currentMessageBeginPos;
		if(connection.endPoint.log.isDebugOn()){
			connection.endPoint.log.debug(new StringBuffer().append("finish message at pos: ").
													append(getCurrentPossition()).append(" message size: ").append(size).toString());  
		}	
		BufferUtils.putUnsignedShort (buffer, size);
		currentMessage = null;
	}
	
        void cancelCurrentMessage(Message msg) {
                if(msg != currentMessage)
                        return;
                buffer.position(currentMessageBeginPos);
                // Normally the message is dropped outright; if it began in an earlier chunk and is
                // alone in this one, its sent part can't be taken back, so a marker is written and
                // a count of 2 selects the multi-message header.
                if(!chunked || currChunkMessageNum != 1){
                        currentMessage = null;
                        allMessageNum--;
                        currChunkMessageNum--;
                } else {
                        BufferUtils.putUnsignedShort(buffer, 12 << 12); //write size 0 and Start of multi msg flag
                        currChunkMessageNum = 2;
                }
        }
	
	void sendSyncResponseError() throws IOException{
		// error response header, followed by the packet id
		buffer.put(buffer.offset(), 134);
		buffer.putShort(buffer.offset() + 1, getPacketId());
		// Moving to offset + 3 keeps only the header and the id and drops the rest.
		buffer.position(buffer.offset() + 3);
		buffer.finish();
	}
	
	public String toString(){
		return new StringBuffer().append("Packet - ").append(super.toString()).
				append(", Total Message Num: ").append(allMessageNum).
					append(", Current Chunk Message Num: ").append(currChunkMessageNum).
						append(", Current Message Begin Pos: ").append(currentMessageBeginPos).toString();
	}	
}
