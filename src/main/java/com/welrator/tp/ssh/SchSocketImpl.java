package com.welrator.tp.ssh;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.JSchException;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;

/**
 * Socket implementation that tunnels its connection through an SSH session.
 */
public class SchSocketImpl extends SocketImpl {
	
	/*========================================================================
	    Instance Fields of SchSocketImpl
	========================================================================*/
	
	/*
	 * The SSH session to use to access remote hosts                                                                       
	 */
	protected SchSession session = null;
	
	/*
	 * The Channel that performs the requests.
	 */
	protected ChannelDirectTCPIP channel = null;
	
	/*
	 * The remote hosts input stream.
	 */
	protected InputStream istream = null;
	
	/*
	 * The remote hosts output stream.
	 */
	protected OutputStream ostream = null;
	
	/*
	 * The remote hosts connect timeout.
	 */
	protected int timeout = 10000; // milliseconds
	
	/*========================================================================
	    Constructors of SchSocketImpl
	========================================================================*/
	
	/*
	 * Creates an instance of SchSocketImpl that uses the given SSH session.
	 */
	public SchSocketImpl(SchSession session) {
		// No local OS socket exists; an unattached FileDescriptor fills the inherited fd field.
		fd = new FileDescriptor();
		this.session = session;
	}
	
	/*========================================================================
	    Protected methods of SchSocketImpl
	========================================================================*/
	
	/*
	 * @see same method in {@link SocketImpl}
	 */
	@Override
	protected void create(boolean stream) throws IOException {
		// stream == true means SOCK_STREAM; datagram sockets are rejected.
		if (!stream) {
			// Only stream sockets are built; a datagram request fails with an unchecked exception
			// rather than an IOException.
			throw new UnsupportedOperationException("Datagram Sch Sockets are Not supported.");
		}
		
		// JSch Channel SHOULD be null here.
		if (channel != null) {
			// create may run once per instance. close() clears channel, so create can run again
			// after it.
			throw new IllegalStateException("SchSocketImpl is already created!");
		}
		// The channel is only created here. connect() sets its target and opens it.
		channel = session.createDirectTCPIPChannel();
	}
	
	/*
	 * @see same method in {@link SocketImpl}
	 */
	@Override
	protected void connect(String host, int port) throws IOException {
		// Host and port must be set before channel.connect, because the direct-tcpip request
		// carries them when the channel opens. The SSH server, not this host, resolves the name.
		channel.setHost(host);
		channel.setPort(port);
		
		// Both streams are taken before connect, so data arriving as soon as the channel opens has
		// a stream to land in.
		istream = channel.getInputStream();
		// Every write goes through the session's write lock, so writes on this session are
		// serialized.
		ostream = new SyncOutputStream(channel.getOutputStream(), session.getWriteLock());
		
		try {
			// The timeout is in milliseconds. It is 10000 unless connect(SocketAddress, int) has
			// replaced it.
			channel.connect(timeout);
		}
		catch (JSchException jex) {
			// The JSchException is wrapped with its cause so callers see the usual checked
			// IOException.
			throw new IOException(jex.getMessage(), jex);
		}
	}
	
	/*
	 * @see same method in {@link SocketImpl}
	 */
	@Override
	protected void connect(InetAddress address, int port) throws IOException {
		// getHostAddress gives the literal IP text, so the remote side gets a numeric address
		// rather than a name.
		connect(address.getHostAddress(), port);
	}
	
	/*
	 * @see same method in {@link SocketImpl}
	 */
	@Override
	protected void connect(SocketAddress address, int timeout) throws IOException {
		// Any other SocketAddress type is rejected before the timeout is touched.
		if (!(address instanceof InetSocketAddress)) {
			throw new IllegalArgumentException("address is not instance of InetSocketAddress!");
		}
		
		// The timeout is stored on the instance, so it also applies to any later connect(host,
		// port) call.
		this.timeout = timeout;
		connect(((InetSocketAddress)address).getHostName(), ((InetSocketAddress)address).getPort());
	}
	
	/*
	 * @see same method in {@link SocketImpl}
	 */
	@Override
	protected void bind(InetAddress host, int port) throws IOException {
		// NOT NEEDED
	}
	
	/*
	 * @see same method in {@link SocketImpl}
	 */
	@Override
	protected void listen(int backlog) throws IOException {
		// Only the client side is provided; listen and accept always throw.
		throw new UnsupportedOperationException("Server Side Sch Sockets are Not supported yet.");
	}
	
	/*
	 * @see same method in {@link SocketImpl}
	 */
	@Override
	protected void accept(SocketImpl s) throws IOException {
		throw new UnsupportedOperationException("Server Side Sch Sockets are Not supported yet.");
	}
	
	/*
	 * @see same method in {@link SocketImpl}
	 */
	@Override
	protected InputStream getInputStream() throws IOException {
		// This is null until connect has run, and null again after shutdownInput or close.
		return istream;
	}
	
	/*
	 * @see same method in {@link SocketImpl}
	 */
	@Override
	protected OutputStream getOutputStream() throws IOException {
		return ostream;
	}
	
	/*
	 * @see same method in {@link SocketImpl}
	 */
	@Override
	protected void shutdownInput() throws IOException {
		// The null check and the reset make repeated shutdown calls no-ops.
		if (istream != null) {
			istream.close();
			istream = null;
		}
	}
	
	/*
	 * @see same method in {@link SocketImpl}
	 */
	@Override
	protected void shutdownOutput() throws IOException {
		if (ostream != null) {
			// Flushing before close pushes buffered bytes through the channel first.
			ostream.flush();
			ostream.close();
			ostream = null;
		}
	}
	
	/*
	 * @see same method in {@link SocketImpl}
	 */
	@Override
	protected int available() throws IOException {
		// Returns -1, not 0, when input was never opened or has been shut down.
		return (istream != null) ? istream.available() : -1;
	}
	
	/*
	 * @see same method in {@link SocketImpl}
	 */
	@Override
	protected void close() throws IOException {
		// Streams are shut first, which flushes output, so pending bytes reach the channel before
		// it is disconnected.
		try {
			shutdownInput();
			shutdownOutput();
		} finally {
			// Precondition: create() has run, since channel is used without a check.
			channel.disconnect();
			
			istream = null;
			ostream = null;
			// Clearing channel lets create() be called again on this instance.
			channel = null;
		}
	}
	
	/*
	 * @see same method in {@link SocketImpl}
	 */
	@Override
	protected boolean supportsUrgentData() {
		return false;
	}
	
	/*
	 * @see same method in {@link SocketImpl}
	 */
	@Override
	protected void sendUrgentData(int data) throws IOException {
		throw new UnsupportedOperationException("Urgent Data is Not supported.");
	}
	
	/*
	 * @see same method in {@link SocketImpl}
	 */
	@Override
	public void setOption(int optID, Object value) throws SocketException {
		// Option calls always throw an unchecked exception. SocketException is never thrown.
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	/*
	 * @see same method in {@link SocketImpl}
	 */
	@Override
	public Object getOption(int optID) throws SocketException {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	/*========================================================================
	    Extended Protected methods of SchSocketImpl
	========================================================================*/
	
	/*
	 * Returns true if the underlying channel exists and is connected.
	 */
	protected boolean isConnected() {
		// The field is read once into a local, so a concurrent close() that nulls channel cannot
		// strike between the check and the call.
		ChannelDirectTCPIP current = channel;
		return (current == null) ? false : current.isConnected();
	}
}
