package com.welrator.tp.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;
import com.welrator.tp.TpAsync;
import com.welrator.tp.comp.FileService;
import com.welrator.tp.comp.Logger;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class SchSession {
	private static final Logger log = Logger.getLogger(SchSession.class);
	private static SchLogger schLogger = null;
	private JSch jsch = null;
	private Session jschSession = null;
	private boolean isConnected = false;
	private String user = null;
	private String host = null;
	private int port = 22;
	private Object writeLock = new Object();

	public SchSession(String user, String host) {
		this.user = user;
		this.host = host;
		initialize();
	}

	public SchSession(String user, String host, int port) {
		this.user = user;
		this.host = host;
		this.port = port;
		initialize();
	}

	private void initialize() {
		jsch = new JSch();
		synchronized (SchSession.class) {
			if (schLogger == null) {
				schLogger = new SchLogger();
				JSch.setLogger(schLogger);
			}
		}
	}
	
	/**
	 * Loads the known hosts; a host seen before must show the key it showed then ("yes"), a new
	 * host's key is recorded ("no").
	 */
	private String hostKeyChecking() throws JSchException {
		jsch.setKnownHosts(new File(FileService.Factory.getService().getConfigDir(), "known_hosts")
				.getPath());
		HostKey[] known = jsch.getHostKeyRepository().getHostKey(
				port == 22 ? host : "[" + host + "]:" + port, null);
		return known != null && known.length > 0 ? "yes" : "no";
	}

	protected Object getWriteLock() {
		return writeLock;
	}

	public boolean connect(String password) {
		return connect(password, null);
	}
	
	public synchronized boolean connect(String password, final TpAsync async) {
		boolean result = true;
		if (isConnected()) {
			if (async != null) {
				async.progress(100);
				async.success(this);
			}
		} else {
			if (async != null) {
				async.progress(0);
				async.progress("Connecting...");
			}
			if (jschSession == null) {
				Properties config = new Properties();
				try {
					config.put("StrictHostKeyChecking", hostKeyChecking());
					jschSession = jsch.getSession(user, host, port);
					jschSession.setConfig(config);
					jschSession.setTimeout(5000);
					jschSession.setServerAliveInterval(5000);
					jschSession.setServerAliveCountMax(2);
					if (async != null) {
						async.progress(33);
					}
				} catch (JSchException ex) {
					log.debug("Unable to create JSch Session: "
							+ ex.getMessage());
					jschSession = null;
					if (async != null) {
						async.failure("Unable to create SSH Session");
					}
					return false;
				}
			}
			jschSession.setUserInfo(new _UserInfo(password));
			try {
				if (async != null) {
					async.progress(66);
					async.progress("Authenticating...");
				}
				jschSession.connect(5000);
			} catch (JSchException ex) {
				log.debug("Unable to connect JSch Session: " + ex.getMessage());
				jschSession.disconnect();
				jschSession = null;
				if (async != null) {
					async.failure("Unable to connect SSH Session: "
							+ ex.getMessage());
				}
				return false;
			}
			isConnected = true;
			if (async != null) {
				async.progress(100);
				async.progress("Connected!");
				async.success(this);
			}
		}
		return result;
	}

	public boolean connect(byte[] pri, byte[] pub, String passphrase) {
		return connect(pri, pub, passphrase, null);
	}
	
	public synchronized boolean connect(byte[] pri, byte[] pub,
			String passphrase, final TpAsync async) {
		boolean result = true;
		if (isConnected()) {
			if (async != null) {
				async.progress(100);
				async.success(this);
			}
		} else {
			if (async != null) {
				async.progress(0);
				async.progress("Connecting...");
			}
			if (jschSession == null) {
				Properties config = new Properties();
				try {
					config.put("StrictHostKeyChecking", hostKeyChecking());
					byte[] privateKey = null;
					if (pri != null) privateKey = pri.clone();
					byte[] publicKey = null;
					if (pub != null) publicKey = pub.clone();
					jsch.addIdentity("tpctrl", privateKey, publicKey, null);
					jschSession = jsch.getSession(user, host, port);
					jschSession.setConfig(config);
					jschSession.setTimeout(5000);
					jschSession.setServerAliveInterval(5000);
					jschSession.setServerAliveCountMax(2);
					if (async != null) {
						async.progress(33);
					}
				} catch (JSchException ex) {
					log.debug("Unable to create JSch Session: "
							+ ex.getMessage());
					jschSession = null;
					if (async != null) {
						async.failure("Unable to create SSH Session");
					}
					return false;
				}
			}
			jschSession.setUserInfo(new _UserInfo(passphrase));
			try {
				if (async != null) {
					async.progress(66);
					async.progress("Authenticating...");
				}
				jschSession.connect(5000);
			} catch (JSchException ex) {
				log.debug("Unable to connect JSch Session: " + ex.getMessage());
				jschSession.disconnect();
				jschSession = null;
				if (async != null) {
					async.failure("Unable to connect SSH Session: "
							+ ex.getMessage());
				}
				return false;
			}
			isConnected = true;
			if (async != null) {
				async.progress(100);
				async.progress("Connected!");
				async.success(this);
			}
		}
		return result;
	}

	public synchronized boolean isConnected() {
		return (isConnected && jschSession != null && jschSession.isConnected());
	}

	public synchronized void close() {
		if (isConnected) {
			jschSession.disconnect();
			jschSession = null;
			isConnected = false;
		}
	}

	private int _checkAck(InputStream in) throws IOException {
		int ack = in.read();
		int result;
		// ack may be 0 for success;
		// 1 for error;
		// 2 for fatal error;
		// -1;
		if (ack == 0) {
			result = 0;
		} else if (ack == -1) {
			throw new IOException("Remote 'scp' Error: process returns -1!");
		} else if (ack == 1 || ack == 2) {
			StringBuilder sb = new StringBuilder();
			do {
				ack = in.read();
				if (ack != -1)
					sb.append((char) ack);
			} while (ack != '\n' && ack != -1);
			throw new IOException(sb.toString());
		} else {
			result = ack;
		}
		return result;
	}

	public synchronized boolean scpTo(String dstFileName, File srcFile)
			throws IOException {
		return scpTo(dstFileName, srcFile, null);
	}
	
	public synchronized boolean scpTo(String dstFileName, File srcFile,
			final TpAsync progress) throws IOException {
		if (!isConnected())
			throw new IOException("Not Connected!");
		if (dstFileName == null) {
			throw new NullPointerException("BUG! dst filename == null!");
		}
		String s = dstFileName.trim();
		if (s.length() == 0)
			throw new NullPointerException("BUG! dst filename ==''!");
		if (srcFile == null || !srcFile.canRead() || !srcFile.exists()
				|| !srcFile.isFile()) {
			throw new NullPointerException("BUG! src file is invalid!");
		}
		long size = srcFile.length();
		long orgSize = size;
		if (progress != null)
			progress.progress(orgSize == 0 ? 100 : (int) ((orgSize - size) * 100 / orgSize));
		InputStream srcIn = new FileInputStream(srcFile);
		byte[] buffer = new byte[4096];
		String command = "scp -p -t " + s;
		Channel channel;
		try {
			channel = jschSession.openChannel("exec");
		} catch (JSchException ex) {
			log.error(ex);
			srcIn.close();
			return false;
		}
		((ChannelExec) channel).setCommand(command);
		OutputStream out = channel.getOutputStream();
		InputStream in = channel.getInputStream();
		try {
			channel.connect();
		} catch (JSchException ex) {
			log.error(ex);
			channel.disconnect();
			srcIn.close();
			return false;
		}
		try {
			_checkAck(in);
			command = "C0644 " + size + " copyFromBuffer\n";
			out.write(command.getBytes());
			out.flush();
			_checkAck(in);
			while (size > 0) {
				int cnt = srcIn.read(buffer, 0,
						(int) Math.min(size, buffer.length));
				if (cnt <= 0) {
					throw new EOFException("Unexpected EOF!");
				}
				out.write(buffer, 0, cnt);
				size -= cnt;
				if (progress != null)
					progress.progress((int) ((orgSize - size) * 100 / orgSize));
			}
			srcIn.close();
			out.flush();
			out.write(0);
			out.flush();

			_checkAck(in);
			channel.disconnect();
			return true;
		} catch (IOException ioe) {
			try {
				channel.disconnect();
			} catch (Exception e) {
			}
			srcIn.close();
			throw ioe;
		}
	}

	public synchronized boolean scpTo(String dstFileName, byte[] content,
			int off, int size) throws IOException {
		return scpTo(dstFileName, content, off, size, null);
	}
	
	public synchronized boolean scpTo(String dstFileName, byte[] content,
			int off, int size, final TpAsync progress) throws IOException {
		if (!isConnected())
			throw new IOException("Not Connected!");
		if (dstFileName == null) {
			throw new NullPointerException("BUG! filename == null!");
		}
		String s = dstFileName.trim();
		if (s.length() == 0)
			throw new NullPointerException("BUG! filename ==''!");
		if (content == null || off < 0 || off + size > content.length) {
			throw new NullPointerException("BUG! Invalid buffer and/or offset,size!");
		}
		if (progress != null)
			progress.progress(0);
		String command = "scp -p -t " + s;
		Channel channel;
		try {
			channel = jschSession.openChannel("exec");
		} catch (JSchException ex) {
			log.error(ex);
			return false;
		}
		((ChannelExec) channel).setCommand(command);
		OutputStream out = channel.getOutputStream();
		InputStream in = channel.getInputStream();
		try {
			channel.connect();
		} catch (JSchException ex) {
			log.error(ex);
			channel.disconnect();
			return false;
		}
		try {
			_checkAck(in);
			command = "C0644 " + size + " copyFromBuffer\n";
			out.write(command.getBytes());
			out.flush();
			_checkAck(in);
			out.write(content, off, size);
			out.flush();
			if (progress != null)
				progress.progress(100);
			out.write(0);
			out.flush();

			_checkAck(in);
			channel.disconnect();
			return true;
		} catch (IOException ioe) {
			try {
				channel.disconnect();
			} catch (Exception e) {
			}
			throw ioe;
		}
	}

	public synchronized boolean scpTo(String dstFileName, byte[] content)
			throws IOException {
		return scpTo(dstFileName, content, 0, content.length);
	}

	public synchronized boolean scpTo(String dstFileName, String content)
			throws IOException {
		return scpTo(dstFileName, content.getBytes());
	}

	public synchronized boolean scpFrom(String srcFileName, File dstFile)
			throws IOException {
		return scpFrom(srcFileName, dstFile, null);
	}
	
	public synchronized boolean scpFrom(String srcFileName, File dstFile,
			final TpAsync progress) throws IOException {
		if (!isConnected())
			throw new IOException("Not Connected!");
		if (srcFileName == null) {
			throw new NullPointerException("BUG! filename == null!");
		}
		String s = srcFileName.trim();
		if (s.length() == 0)
			throw new NullPointerException("BUG! filename ==''!");
		if (dstFile == null) {
			throw new NullPointerException("BUG! dst file is invalid!");
		}
		FileOutputStream dstOut = null;
		byte[] buffer = new byte[4096];
		String command = "scp -f " + s;
		Channel channel;
		try {
			channel = jschSession.openChannel("exec");
		} catch (JSchException ex) {
			log.error(ex);
			return false;
		}
		((ChannelExec) channel).setCommand(command);
		OutputStream out = channel.getOutputStream();
		InputStream in = channel.getInputStream();
		try {
			channel.connect();
		} catch (JSchException ex) {
			log.error(ex);
			channel.disconnect();
			return false;
		}
		try {
			out.write('\u0000');
			out.flush();

			int c = _checkAck(in);
			if (c != 'C') {
				throw new IOException("Protocol Error!");
			}
			in.skip(4);
			if (in.read() != ' ') {
				throw new IOException("Protocol Error!");
			}
			long size = 0;
			for (;;) {
				c = in.read();
				if (c == ' ') {
					break;
				}
				if (c < '0' || c > '9') {
					throw new IOException("Protocol Error!");
				}
				size = size * 10 + (c - '0');
			}
			long orgSize = size;
			StringBuilder fn = new StringBuilder(); // file name
			for (;;) {
				c = in.read();
				if (c == '\n') {
					break;
				}
				if (c < 0) {
					throw new EOFException("Unexpected EOF!");
				}
				fn.append((char) c);
			}

			if (progress instanceof TpAsyncScp
					&& ((TpAsyncScp) progress).skipScp(fn.toString(), orgSize)) {
				out.write('\u0002');
				out.write('\n');
				out.flush();
				channel.disconnect();
				progress.failure("Skipped!");
				return false;
			}

			out.write('\u0000');
			out.flush();
			if (progress != null)
				progress.progress(orgSize == 0 ? 100 : (int) ((orgSize - size) * 100 / orgSize));
			dstOut = new FileOutputStream(dstFile);
			while (size > 0) {
				int cnt = in
						.read(buffer, 0, (int) Math.min(size, buffer.length));
				if (cnt <= 0) {
					throw new EOFException("Unexpected EOF!");
				}
				dstOut.write(buffer, 0, cnt);
				size -= cnt;
				if (progress != null)
					progress.progress((int) ((orgSize - size) * 100 / orgSize));
			}
			dstOut.close();
			_checkAck(in);

			out.write('\u0000');
			out.flush();

			channel.disconnect();
			if (progress != null)
				progress.success(dstFile);
			return true;
		} catch (IOException ioe) {
			try {
				channel.disconnect();
			} catch (Exception e) {
			}
			if (dstOut != null)
				dstOut.close();
			throw ioe;
		}
	}

	public synchronized byte[] readSmallFile(String srcFileName, int maxsize) throws IOException {
		if (!isConnected()) {
			throw new IOException("Not Connected!");
		}
		if (srcFileName == null) {
			throw new NullPointerException("BUG! filename == null!");
		}
		String s = srcFileName.trim();
		if (s.length() == 0)
			throw new NullPointerException("BUG! filename ==''!");
		String command = "scp -f " + s;
		Channel channel;
		try {
			channel = jschSession.openChannel("exec");
		} catch (JSchException ex) {
			log.error(ex);
			return null;
		}
		((ChannelExec) channel).setCommand(command);
		OutputStream out = channel.getOutputStream();
		InputStream in = channel.getInputStream();
		try {
			channel.connect();
		} catch (JSchException ex) {
			log.error(ex);
			channel.disconnect();
			return null;
		}
		try {
			out.write('\u0000');
			out.flush();

			int c = _checkAck(in);
			if (c != 'C') {
				throw new IOException("Protocol Error!");
			}
			in.skip(4);
			if (in.read() != ' ') {
				throw new IOException("Protocol Error!");
			}
			int size = 0;
			for (;;) {
				c = in.read();
				if (c == ' ') {
					break;
				}
				if (c < '0' || c > '9') {
					throw new IOException("Protocol Error!");
				}
				size = size * 10 + (c - '0');
			}
			if (size > maxsize || size < 0) {
				throw new IOException("File is too big!!!");
			}
			StringBuilder fn = new StringBuilder(); // file name
			for (;;) {
				c = in.read();
				if (c == '\n') {
					break;
				}
				if (c < 0) {
					throw new EOFException("Unexpected EOF!");
				}
				fn.append((char) c);
			}

			out.write('\u0000');
			out.flush();
			byte[] result = new byte[size];
			for (int i = 0; i < size; i++) {
				c = in.read();
				if (c < 0) {
					throw new EOFException("Unexpected EOF!");
				}
				result[i] = (byte) c;
			}
			_checkAck(in);

			out.write('\u0000');
			out.flush();

			channel.disconnect();
			return result;
		} catch (IOException ioe) {
			try {
				channel.disconnect();
			} catch (Exception e) {
			}
			throw ioe;
		}
	}
	
	public synchronized byte[] readSmallFile(String srcFileName) throws IOException {
		return readSmallFile(srcFileName, 0xFFFF);
	}
	
	public synchronized String readSmallTextFile(String srcFileName) throws IOException {
		byte[] buffer = readSmallFile(srcFileName);
		return buffer == null ? null : new String(buffer);
	}

	public synchronized Process exec(String command) throws IOException {
		Process process = null;
		if (!isConnected()) {
			throw new IOException("Not Connected!");
		}
		if (command == null) {
			throw new NullPointerException("command == null");
		}
		command = command.trim();
		if (command.length() == 0) {
			throw new NullPointerException("command == ''");
		}
		ChannelExec channel;
		try {
			channel = (ChannelExec) jschSession.openChannel("exec");
		} catch (JSchException ex) {
			log.error(ex);
			return process;
		}
		channel.setCommand(command);
		// Output that arrives before the stream is asked for would be lost.
		InputStream in = channel.getInputStream();
		try {
			channel.connect();
		} catch (JSchException ex) {
			log.error(ex);
			channel.disconnect();
			return process;
		}
		process = new _Process(channel, in);
		return process;
	}

	public void execSimpleNoWait(String command) throws Exception {
		if (!isConnected()) {
			throw new IOException("Not Connected!");
		}
		if (command == null) {
			throw new NullPointerException("command == null");
		}
		command = command.trim();
		if (command.length() == 0) {
			throw new NullPointerException("command == ''");
		}
		final Channel channel = jschSession.openChannel("exec");
		((ChannelExec) channel).setCommand("\\" + command);
		channel.connect();
		channel.disconnect();
	}

	public int execSimple(String command) throws IOException,
			InterruptedException {
		Process proc = exec(command);
		int exitCode;
		if (proc == null) {
			exitCode = -1;
		} else {
			try {
				exitCode = proc.waitFor();
			} catch (InterruptedException ie) {
				proc.destroy();
				throw ie;
			}
		}
		return exitCode;
	}

	public int execSimple(String command, StringBuffer output)
			throws IOException, InterruptedException {
		Process proc = exec(command);
		if (proc != null) {
			InputStream in = proc.getInputStream();
			int c;
			while (in != null) {
				c = in.read();
				if (c < 0)
					break;
				output.append((char) c);
			}
			try {
				return proc.waitFor();
			} catch (InterruptedException ie) {
				proc.destroy();
				throw ie;
			}
		} else {
			return -1;
		}
	}

	private String readChannel(Channel channel, InputStream in)
			throws IOException {
		StringBuilder sb = new StringBuilder();
		byte[] tmp = new byte[1024];
		while (!channel.isEOF() || in.available() > 0) {
			while (in.available() > 0) {
				int i = in.read(tmp, 0, tmp.length);
				if (i < 0)
					break;
				sb.append(new String(tmp, 0, i));
			}
		}
		return sb.toString();
	}

	public String executeCommandWait(String command) throws Exception {
		if (!isConnected()) {
			throw new IOException("Not Connected!");
		}
		final Channel channel = jschSession.openChannel("exec");
		((ChannelExec) channel).setCommand("\\" + command);
		InputStream in = channel.getInputStream();
		channel.connect();

		final String result = readChannel(channel, in);
		channel.disconnect();
		return result;
	}
	
	protected ChannelDirectTCPIP createDirectTCPIPChannel() throws IOException {
		if (!isConnected()) {
			throw new IOException("Not Connected!");
		}
		try {
			return (ChannelDirectTCPIP) jschSession.openChannel("direct-tcpip");
		} catch (JSchException jex) {
			throw new IOException(jex.getMessage(), jex);
		}
	}

	private class _Process extends java.lang.Process {
		private int exitValue;
		private boolean isTerminated = false;
		private ChannelExec channel;
		private InputStream inputStream;

		protected _Process(ChannelExec channel, InputStream inputStream) {
			this.channel = channel;
			this.inputStream = inputStream;
		}

		public OutputStream getOutputStream() {
			OutputStream outputStream;
			try {
				outputStream = channel.getOutputStream();
			} catch (IOException ex) {
				log.error(ex);
				outputStream = null;
			}
			return outputStream;
		}

		public InputStream getInputStream() {
			return inputStream;
		}

		public InputStream getErrorStream() {
			InputStream errStream;
			try {
				errStream = channel.getErrStream();
			} catch (IOException ex) {
				log.error(ex);
				errStream = null;
			}
			return errStream;
		}

		synchronized public int waitFor() throws InterruptedException {
			if (isTerminated) {
				return exitValue;
			} else {
				while (!channel.isClosed()) {
					Thread.sleep(1000);
				}
				isTerminated = true;
				exitValue = channel.getExitStatus();
				channel.disconnect();
				return exitValue;
			}
		}

		synchronized public int exitValue() {
			if (isTerminated) {
				return exitValue;
			} else {
				if (channel.isClosed()) {
					isTerminated = true;
					exitValue = channel.getExitStatus();
					channel.disconnect();
					return exitValue;
				} else {
					throw new IllegalThreadStateException(
							"SSH process is not yet terminated!");
				}
			}
		}

		synchronized public void destroy() {
			if (!isTerminated) {
				if (channel.isClosed()) {
					isTerminated = true;
					exitValue = channel.getExitStatus();
					channel.disconnect();
				} else {
					try {
						channel.sendSignal("KILL");
					} catch (Exception ex) {
						log.error(ex);
					}
					channel.disconnect();
				}
			}
		}
	}

	private class _UserInfo implements UserInfo {
		private String password;

		protected _UserInfo(String password) {
			this.password = password;
		}

		public String getPassphrase() {
			return password;
		}

		public String getPassword() {
			return password;
		}

		public boolean promptPassword(String message) {
			return true;
		}

		public boolean promptPassphrase(String message) {
			return true;
		}

		public boolean promptYesNo(String message) {
			return true;
		}

		public void showMessage(String message) {
		}
	}

	// Routes JSch log output to the class logger
	private static class SchLogger implements com.jcraft.jsch.Logger {
		public boolean isEnabled(int level) {
			boolean enabled = true;
			switch (level) {
			case DEBUG:
				enabled = log.isDebugEnabled();
				break;
			case INFO:
				enabled = log.isInfoEnabled();
				break;
			case WARN:
			case ERROR:
			case FATAL:
				break;
			default:
				enabled = false;
				break;
			}
			return enabled;
		}

		public void log(int level, String message) {
			switch (level) {
			case DEBUG:
				if (log.isDebugEnabled()) {
					log.debug("JSCH:" + message);
				}
				break;
			case INFO:
				if (log.isInfoEnabled()) {
					log.info("JSCH:" + message);
				}
				break;
			case WARN:
				log.warn("JSCH:" + message);
				break;
			case ERROR:
				log.error("JSCH:" + message);
				break;
			case FATAL:
				log.fatal("JSCH:" + message);
				break;
			default:
				break;
			}
		}
	}
}
