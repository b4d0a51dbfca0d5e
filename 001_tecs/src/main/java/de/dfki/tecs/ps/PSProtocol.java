/*
 * Speaks the same framed publish/subscribe protocol as PSClient, but over blocking caller-supplied
 * streams. The constructor logs in at once, sending a length-prefixed Thrift Login with the
 * subscriptions and requiring a single 0 byte in reply, so an instance exists only after a
 * successful handshake. recv then blocks until a whole frame has been read, and send writes and
 * flushes one frame per call. No reconnect is attempted; failures surface as IOException or
 * RuntimeException.
 */
package de.dfki.tecs.ps;

import de.dfki.tecs.Event;
import de.dfki.tecs.basetypes.EventHeader;
import de.dfki.tecs.basetypes.Login;
import de.dfki.tecs.basetypes.PingEvent;
import de.dfki.tecs.basetypes.PongEvent;
import de.dfki.tecs.basetypes.ProgrammingLanguage;
import de.dfki.tecs.basetypes.SheepEvent;
import de.dfki.tecs.misc.EventFrame;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PSProtocol implements IPublishSubscribe {
    private final static Logger log = LoggerFactory.getLogger(PSProtocol.class);

    
    private TSerializer serializer = new TSerializer();
    
    private final String id;
    private final DataInputStream is;
    private final DataOutputStream os;
    private final EventFrame currentFrame = new EventFrame();
    
    /**
     * null when no subscriptions were given; getSubscriptions then returns an empty set.
     */
    private final Set<String> subscribes;

    public PSProtocol(InputStream is, OutputStream os, String id, String ... subscribes) 
            throws IOException {
        
        try {
            
            this.id = id;
            this.os = new DataOutputStream(os);
            this.is = new DataInputStream(is);
            
            Login login = new Login();
            login.setId(id);
            // An empty varargs array counts as no subscriptions, so the Login then carries none.
            if (subscribes != null && subscribes.length > 0) {
                this.subscribes = new HashSet<String>();
                for (String sub : subscribes) this.subscribes.add(sub);
                login.setSubscribes(this.subscribes);
            } else {
                this.subscribes = null;
            }
                
            login.setPassword(">>Empty<<");
            login.setLanguage(ProgrammingLanguage.JAVA);
            login.setLanguageVersion(System.getProperty("java.version"));
            login.setOperatingSystem(System.getProperty("os.name"));

            ////// Send login
            byte[] login_raw = serializer.serialize(login);
            this.os.writeInt(login_raw.length);
            this.os.write(login_raw);
            os.flush(); 
            // readByte blocks until the server answers and throws EOFException if the stream ends
            // first; any value but 0 fails construction.
            int ack = this.is.readByte();
            if (ack != 0) throw new IOException("Expected ACK but did receive: " + ack);
        } catch (TException ex) {
            // A serialization failure is reported as IOException, so the constructor has a single
            // checked failure type.
            throw new IOException(ex);
        }
    }

    @Override
    public Collection<String> getSubscriptions() {
        if (subscribes == null) return Collections.emptySet();
        return new ArrayList<String>(subscribes);
    }
    
    
    @Override
    public Event recv() throws IOException {
        int framesize = 0;
        // Zero-length frames are skipped; the loop blocks on readInt until a non-zero size
        // arrives.
        do {
            framesize = this.is.readInt();
        } while (framesize == 0);
        
        if (framesize < 0) throw new IOException("Invalid frame size: " + framesize);
        currentFrame.setSize(framesize);
        // The payload is copied in chunks of at most 64 KiB through one reused buffer, e.g. a
        // 100,000-byte frame is read as 65,536 and then 34,464 bytes. readFully throws
        // EOFException if the stream ends mid-frame.
        byte[] data = new byte[Math.min(currentFrame.getMissing(), 64 * 1024)];
        while (currentFrame.getMissing() > 0) {
            int len = Math.min(currentFrame.getMissing(), data.length);
            is.readFully(data, 0, len);
            currentFrame.write(data, len);
        }
        Event event = new Event(currentFrame);
        // As in PSClient.recv, a ping is answered with a broadcast PongEvent written on this
        // stream before the event is returned, and a SheepEvent is printed.
        if (event.is("PingEvent")) {
            PingEvent ping = new PingEvent();
            event.parseData(ping);
            PongEvent pong = new PongEvent();
            pong.requestTime = ping.requestTime;
            pong.responseTime = System.currentTimeMillis();
            send(".*", "PongEvent", pong);
        }
        if (event.is("SheepEvent")) {
            SheepEvent se = new SheepEvent();
            event.parseData(se);
            System.out.println(new Date(event.getTime()) + " " + event.getSource() + "-Sheep: " + se.wool);
        }
        return event;
    }

    
    @Override
    public void send(String target, String name, TBase tbase) {
        try {
            byte[] data_raw = serializer.serialize(tbase);
            send(target, name, data_raw);
        } catch (TException ex) {
            throw new RuntimeException("Lost Connection due to Exception", ex);
        }
    }    
    
    
    @Override
    public void send(String target, String name, byte[] data) {
        EventHeader ev = new EventHeader(name);
        ev.setSource(id);
        ev.setTarget(target);
        ev.setTime(System.currentTimeMillis());    
        
        try {
            byte[] header_raw = serializer.serialize(ev);
            // The frame layout matches PSClient: an outer length covering the 4-byte header
            // length, the header and the data, followed by those three parts. flush pushes the
            // frame out at once.
            int framesize = 4 + header_raw.length + data.length; 
            os.writeInt(framesize);
            os.writeInt(header_raw.length);
            os.write(header_raw);
            os.write(data);
            os.flush();
            
        } catch(TException te) {
            throw new RuntimeException("Lost Connection due to Serialisation Exception", te);
        } catch(IOException ex) {
            // IOException is wrapped because the interface's send declares no checked exceptions.
            throw new RuntimeException("Lost Connection due to Exception", ex);
        }        
    }

    // Not a usefull method for non blocking streams
    @Override
    public boolean canRecv() {
        // Always true, so callers that pair canRecv with recv block in recv until a frame arrives.
        return true;
    }
}
