/*
 * Exchanges framed events over a TCP SocketChannel. A frame is a 4-byte size, then a 4-byte header
 * length, then a Thrift-serialized EventHeader naming the type, then the content bytes; a size of
 * 0 is a heartbeat. send writes a frame in two parts. recv drives a two-state reader that keeps
 * partial data across calls in recvHeaderBuffer, recvContentBuffer and eventFrame, and returns
 * null until a frame is complete. Both first send a heartbeat when heartbeatIH reports one is due.
 * Errors in recv, sendHeartbeat and send(String, TBase) disconnect, after which send and recv
 * throw IllegalStateException.
 */
package de.dfki.tecs.mp;

import de.dfki.tecs.Event;
import de.dfki.tecs.basetypes.EventHeader;
import de.dfki.tecs.misc.EventFrame;
import de.dfki.tecs.misc.IUDThread;
import de.dfki.tecs.misc.IntervalHelper;
import de.dfki.tecs.misc.SocketAccessException;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPSocket
{
    /**
     * HEADER collects the 4-byte size prefix; CONTENT collects the rest of the frame.
     */
    protected enum ReadState
    {
        HEADER, CONTENT
    }
    protected enum TCPSocketState
    {
        DISCONNECTED, CONNECTED 
    }
    
    private static final Logger log = LoggerFactory.getLogger(MPSocket.class);
    
    private static final long DEFAULT_HEARTBEAT_INTERVAL = 1000;
    private static final int HEADER_SIZE = 4;
    /**
     * Largest frame size accepted; _recv rejects larger sizes.
     */
    private static final int BUFFER_SIZE = 5*1024*1024; //5MB
    
    // intervall helper for keeping the connection alive
    private final IntervalHelper heartbeatIH = new IntervalHelper(DEFAULT_HEARTBEAT_INTERVAL);
    /**
     * Allocated in full, at 5 MB, for every socket.
     */
    private final ByteBuffer recvContentBuffer = ByteBuffer.allocate(BUFFER_SIZE);
    /**
     * Holds the size prefix and may be filled across several calls.
     */
    private final ByteBuffer recvHeaderBuffer = ByteBuffer.allocate(HEADER_SIZE);
    
    /**
     * The no-argument TSerializer uses Thrift's binary protocol, so the peer must decode with the
     * same protocol.
     */
    private final TSerializer serializer = new TSerializer();
    
    private Socket socket;
    /**
     * Null until setConnected or disconnect runs; isConnected treats null as not connected.
     */
    private TCPSocketState socketState;
    
    private ReadState readingState = ReadState.HEADER;
    /**
     * Reflects only the latest header-phase read; reads during the content phase leave it
     * unchanged.
     */
    private boolean receivingData = false;
    /**
     * Gathers the body of the frame currently being read and is reused for every frame.
     */
    private EventFrame eventFrame = new EventFrame();
    
    public MPSocket(Socket socket)
    {
        this.socket = socket;
    }
    
    /**
     * The socket stays null until setSocket, and the state counts as not connected.
     */
    public MPSocket()
    {
        
    }
    
    public boolean isReceivingData()
    {
        return receivingData;
    }
    
    public void reset()
    {
        readingState = ReadState.HEADER;
        // Rewinding moves positions to 0, so the next read overwrites from the start; the content
        // buffer's limit is set again in the content phase, and eventFrame is left as it is.
        recvContentBuffer.rewind();
        recvHeaderBuffer.rewind();
    }
    
    public void disconnect() throws SocketAccessException
    {
        if(!isConnected()) 
            throw new IllegalStateException("Can't disconnect: Not connected");
        // The state changes before close, so the socket counts as disconnected even when close
        // throws.
        socketState = TCPSocketState.DISCONNECTED;
        reset();
        try
        {
            this.socket.close();
        }
        catch (IOException e)
        {
            throw new SocketAccessException("Error while closing socket: " + e.getMessage());
        }
        log.debug("Socket closed");
    }
    
    public Event recv()
            throws SocketAccessException, IllegalStateException
    {
        if(!isConnected()) 
            throw new IllegalStateException("Can't receive message: Not Connected");
        
        // Heartbeats ride on reads, so a peer that only receives still sends them.
        updateHeartbeat();
        try
        {
            return _recv();
        }
        catch (SocketAccessException ex)
        {
            // A read error or an invalid frame size closes the connection; afterwards isConnected
            // is false.
            disconnect();
            throw ex;
        }
    }
    
    public Event recv(boolean block)
    {
        if(!isConnected()) 
            throw new IllegalStateException("Can't receive message: Not Connected");
        
        // A non-blocking request makes one attempt and does not change the channel mode.
        if(!block) return recv();
        
        // Switches the channel to blocking and leaves it that way after returning.
        if(block != isBlocking())
            setBlocking(block);
        
        Event event = null;
        // Heartbeats and partial frames return null, so the loop repeats until a whole event
        // arrives; each pass may send a heartbeat.
        while(event == null)
        {
            event = recv();
        }
        return event;
    }
    
    public void send(String type, TBase event) 
            throws SocketAccessException
    {
        try
        {
            byte[] data_raw = serializer.serialize(event);
            send(type, data_raw);
        }
        catch (TException e)
        {
            throw new RuntimeException(e); 
        }
        catch (SocketAccessException e)
        {
            // send(String, byte[]) disconnects only when its heartbeat fails, so this overload
            // disconnects unless that already happened.
            if (isConnected()) disconnect();
            throw e;
        }

    }
    
    public void send(String type, byte[] content) 
            throws SocketAccessException
    {
        if(!isConnected()) 
            throw new IllegalStateException("Can't send message: Not Connected");
        
        // The heartbeat goes out in full before the frame, so its 4 zero bytes never land inside a
        // frame.
        updateHeartbeat();
        
        EventHeader ev = new EventHeader(type);   
        try
        {
            byte[] header_raw = serializer.serialize(ev);
            
            // The size counts the header-length field, the header and the content, but not its own
            // 4 bytes; for a 10-byte header and 100 bytes of content it is 114, and 118 bytes go
            // on the wire.
            int framesize = HEADER_SIZE + header_raw.length + content.length;
            // Holds only the part before the content: 114 + 4 - 100 = 18 bytes, that is 4 + 4 +
            // 10; the content follows from its own wrapped array.
            ByteBuffer out = ByteBuffer.allocate(framesize + HEADER_SIZE - content.length);
            out.putInt(framesize);
            out.putInt(header_raw.length);
            out.put(header_raw);

            out.flip();
            // Repeats writes until the whole prefix is sent, with no pause when a write returns 0.
            while (out.hasRemaining()) 
            {
                write(out);
            }
          
            out = ByteBuffer.wrap(content); 
            
            while (out.hasRemaining()) 
            {
                int bytes = write(out);
                // A zero-byte write on a non-blocking channel means the send buffer is full, so it
                // waits 50 before retrying.
                if (bytes == 0)
                {
                    IUDThread.sleep(50);
                    log.info("network buffer full!");
                }
            }
        }
        catch (TException e)
        {
            throw new RuntimeException(e); 
        }
        
    }

    /**
     * Returns an Event only on the call that completes a frame; the header and part or all of the
     * content can arrive in one call. For a 114-byte frame, one call may read the prefix and 60
     * bytes, the next the last 54.
     */
    protected Event _recv()
            throws SocketAccessException
    {  
        // read message header
        if (readingState == ReadState.HEADER)
        {
            // at least one new byte
            if(read(recvHeaderBuffer) > 0)
                receivingData = true;
            else
                receivingData = false;
            
            // stop reading, header not complete
            if (recvHeaderBuffer.remaining() > 0)
                return null;
            
            // read event frame size (including header itself)
            int frameSize = recvHeaderBuffer.getInt(0);
            // getInt(0) is absolute and leaves the position alone, so the rewind is what lets the
            // next header read refill the buffer.
            recvHeaderBuffer.rewind();
            
            // empty heartbeat received
            if(frameSize == 0)
                return null;
            
            // frame must fit into the receive buffer
            if(frameSize < 0 || frameSize > recvContentBuffer.capacity())
                throw new SocketAccessException("Invalid event frame size: " + frameSize);
            
            // set input data size
            eventFrame.setSize(frameSize);

            // Falls through to the content phase in this same call, so body bytes already waiting
            // are read now.
            readingState = ReadState.CONTENT;
        }

        // read events content
        if (readingState == ReadState.CONTENT)
        {
            // try to read missing data
            recvContentBuffer.limit(eventFrame.getMissing());
            // The limit is set to the bytes still missing and the position back to 0, so a read
            // never takes bytes of the next frame; in the example above the second call's limit is
            // 54.
            recvContentBuffer.rewind();

            // no message content on socket
            if(read(recvContentBuffer) == 0)
                return null;

            // write content to temporary buffer
            recvContentBuffer.flip();
            // After flip, the limit equals the number of bytes just read.
            int n = Math.min(eventFrame.getMissing(), recvContentBuffer.limit());
            if(n > 0)
            {
                eventFrame.write(recvContentBuffer.array(), n);
            }

            // event finished
            if (eventFrame.isFinished())
            {
                // reset to initial state
                readingState = ReadState.HEADER;
                // Returns to HEADER before returning, so the next call starts a new frame; the
                // Event is built from the shared eventFrame.
                return new Event(eventFrame);
            }
        }
        return null;
    }

    /**
     * Passes through 0 when a non-blocking channel has nothing to read. End of stream, when the
     * peer has closed the connection, throws.
     */
    protected int read(ByteBuffer buffer) throws SocketAccessException
    {
        try
        {
            // Needs a socket created from a SocketChannel, as accept provides; Socket.getChannel
            // returns null otherwise.
            int n = socket.getChannel().read(buffer);
            if (n < 0)
                throw new SocketAccessException("Connection closed by peer");
            return n;
        }
        catch (IOException e)
        {
            log.warn("Socket closed: " + e.getMessage());
            throw new SocketAccessException(e.getMessage());
        }
    }
    
    protected int write(ByteBuffer buffer) throws SocketAccessException
    {
        try
        {
            // Can write fewer bytes than remain, and zero on a non-blocking channel with a full
            // send buffer; callers loop until done.
            return socket.getChannel().write(buffer);
        }
        catch (IOException e)
        {
            log.warn("Socket closed: " + e.getMessage());
            throw new SocketAccessException(e.getMessage());
        }
    }

    public void sendHeartbeat() throws SocketAccessException
    {
        if(!isConnected())
            throw new IllegalStateException("Can't send heartbeat: Not Connected");
        
        // A new buffer is all zeros, so the heartbeat is a size field of 0, which _recv skips.
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);
        try
        {
            while(buffer.hasRemaining())
                write(buffer);
        }
        catch (SocketAccessException ex)
        {
            disconnect();
            throw ex;
        }
    }
    
    public void updateHeartbeat() throws SocketAccessException
    {
        // heartbeatIH decides when the interval has passed; recv and send call this before every
        // operation.
        if (heartbeatIH.shouldExecute())
            sendHeartbeat();
    }

    public void setHeartbeatInterval(long ms)
    {
        heartbeatIH.setExecuteInterval(ms);
    }
    
    public boolean isConnected()
    {
        return socketState == TCPSocketState.CONNECTED;
    }

    protected void setConnected(boolean connected)
    {
        socketState = connected ? TCPSocketState.CONNECTED : TCPSocketState.DISCONNECTED;
    }
    
    public boolean isBlocking()
    {
        return socket.getChannel().isBlocking();
    }
    
    public void setBlocking(boolean block)
    {
        try
        {
            socket.getChannel().configureBlocking(block);
            if (block)
                log.info("Successfully switched to blocking mode");
            else
                log.info("Successfully switched to non-blocking mode");
        }
        catch (IOException e)
        {
            log.error("Could not change blocking mode: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    protected void setSocket(Socket socket)
    {
        // Resets the read state so a half-read frame from the old socket is not continued; the
        // connection state stays as it was.
        this.socket = socket;
        reset();
    }

    @Override
    public String toString()
    {
        return new StringBuilder().append(getClass().getSimpleName()).append("{")
                .append("socket=").append(socket)
                .append(", ").append(isConnected() ? "connected" : "unconnected")
                .append('}').toString();
    }
    
    public int getRemotePort()
    {
        // Gives -1, and getRemoteHost gives an empty string, when not connected.
        if(isConnected())
            return socket.getPort();
        else
            return -1;
    }
    
    public String getRemoteHost()
    {
        if(isConnected())
            return socket.getInetAddress().getHostAddress();
        else
            return "";
    }
    

}
