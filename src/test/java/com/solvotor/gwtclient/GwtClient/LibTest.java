package com.solvotor.gwtclient.GwtClient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cylerio.uag.websocket.EnhancedWebSocket;
import com.cylerio.uag.websocket.LocalHttpTunnel;
import com.solvotor.gwtclient.R;
import com.solvotor.gwtclient.dao.HostInfo;
import com.solvotor.gwtclient.util.DialogUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jwebsocket.kit.WebSocketException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LibTest {

	/** A ws server on 127.0.0.1: answers the handshake with 101, then keeps every byte sent. */
	static class WsServer extends Thread {
		final ServerSocket server;
		final ByteArrayOutputStream got = new ByteArrayOutputStream();

		WsServer() throws Exception {
			// Port 0 lets the system pick a free port, which tests read back with getLocalPort; a
			// backlog of 1 suffices because only one client connects.
			server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
			start();
		}

		public void run() {
			try (Socket s = server.accept()) {
				InputStream in = s.getInputStream();
				String head = "";
				// Reads the handshake one byte at a time up to the blank line that ends the
				// headers, so no frame bytes are swallowed with it; the request itself is never
				// checked.
				for (int b; !head.endsWith("\r\n\r\n") && (b = in.read()) != -1;)
					head += (char) b;
				s.getOutputStream().write("HTTP/1.1 101 Web Socket Protocol Handshake\r\n\r\n".getBytes());
				// Keeps every byte until the client closes its end, which ends run and lets join
				// return.
				for (int b; (b = in.read()) != -1;)
					got.write(b);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Counts closeTunnel calls before handing on to the tunnel's own close, so a test can see how
	 * often the socket closed its tunnel.
	 */
	static class CountingTunnel extends LocalHttpTunnel {
		int closes;

		CountingTunnel(Socket s) {
			super(s);
		}

		public synchronized void closeTunnel(Exception aCause) {
			closes++;
			super.closeTunnel(aCause);
		}
	}

	/**
	 * Builds the expected bytes of one binary frame: the header bytes, then len zero bytes to
	 * match payloads sent from fresh arrays. After 0x80 the length goes in 7-bit groups, high
	 * group first, with the top bit set on every group but the last; 200 = 1*128 + 72 gives 0x81
	 * 0x48.
	 */
	private static byte[] frame(int len, int... head) {
		byte[] f = new byte[head.length + len];
		for (int i = 0; i < head.length; i++)
			f[i] = (byte) head[i];
		return f;
	}

	@Test
	public void webSocketSendsA200ByteFrameAndClosesTheTunnelOnce() throws Exception {
		WsServer srv = new WsServer();
		Socket local = new Socket();
		CountingTunnel tunnel = new CountingTunnel(local);
		EnhancedWebSocket ws = new EnhancedWebSocket(tunnel);
		// open completes the 101 handshake before any frame is sent, so the server's byte log
		// starts with the data frame.
		ws.open("ws://127.0.0.1:" + srv.server.getLocalPort() + "/tunnel");
		ws.sendBinary(new byte[200], 200);
		ws.close();
		// The second close must not reach the tunnel again; the count below checks this.
		ws.close();
		srv.join(5000);
		// Only the data frame arrives, so closing adds no bytes to the stream.
		assertArrayEquals(frame(200, 0x80, 0x81, 0x48), srv.got.toByteArray());
		assertEquals(1, tunnel.closes);
		// The unconnected local socket handed to the tunnel is closed along with it.
		assertTrue(local.isClosed());
	}

	@Test
	public void frameLengthGroupsAndRefusalWhenNotConnected() throws Exception {
		try {
			// A socket that was never opened refuses to send with WebSocketException.
			new EnhancedWebSocket(null).sendBinary(new byte[1], 1);
			fail("sent while never connected");
		} catch (WebSocketException e) {
		}
		WsServer srv = new WsServer();
		EnhancedWebSocket ws = new EnhancedWebSocket(null);
		ws.open("ws://127.0.0.1:" + srv.server.getLocalPort() + "/");
		ws.sendBinary(new byte[5], 3); // only aDataLen bytes of the array
		// 127 fits one length byte, 128 needs two groups (0x81 0x00), and 20000 = 1*16384 + 28*128
		// + 32 needs three (0x81 0x9C 0x20).
		ws.sendBinary(new byte[127], 127);
		ws.sendBinary(new byte[128], 128);
		ws.sendBinary(new byte[20000], 20000);
		ws.close();
		try {
			// Once closed, the socket refuses to send again.
			ws.sendBinary(new byte[1], 1);
			fail("sent after close");
		} catch (WebSocketException e) {
		}
		srv.join(5000);
		ByteArrayOutputStream want = new ByteArrayOutputStream();
		want.write(frame(3, 0x80, 0x03));
		want.write(frame(127, 0x80, 0x7F));
		want.write(frame(128, 0x80, 0x81, 0x00));
		want.write(frame(20000, 0x80, 0x81, 0x9C, 0x20));
		assertArrayEquals(want.toByteArray(), srv.got.toByteArray());
	}

	/**
	 * Builds one event with a pointer per x value: ids run from 0 and every pointer sits at y 100,
	 * so only horizontal distance makes the span. Times, meta state and device fields are zero.
	 */
	private static MotionEvent touch(int action, float... xs) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 100;
		}
		return MotionEvent.obtain(0, 0, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Records the calls; onScale accepts a step only when acceptScale. */
	static class Recorder implements OnScaleGestureListener {
		final List<String> calls = new ArrayList<String>();
		boolean acceptBegin = true, acceptScale = true;

		public boolean onScaleBegin(IBCScaleGestureDetector d) {
			calls.add("begin " + d.getFocusX());
			return acceptBegin;
		}

		public boolean onScale(IBCScaleGestureDetector d) {
			calls.add("scale " + d.getScaleFactor());
			return acceptScale;
		}

		public void onScaleEnd(IBCScaleGestureDetector d) {
			calls.add("end");
		}
	}

	/**
	 * Packs pointer index 1 into the action, so the event reports the second finger going down or
	 * up.
	 */
	private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	/**
	 * Fingers at 100 and 200 start with focus 150 and span 100. The move to 100/300 gives span 200
	 * (factor 2.0), and the move to 50/350 gives span 300, which is 1.5 over the last accepted
	 * 200. Lifting the second finger ends the gesture.
	 */
	private static List<String> pinch(Recorder r) {
		IBCScaleGestureDetector detector = new IBCScaleGestureDetector(r);
		detector.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
		detector.onTouchEvent(touch(SECOND_DOWN, 100, 200));
		detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 300));
		detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 350));
		detector.onTouchEvent(touch(SECOND_UP, 50, 350));
		detector.onTouchEvent(touch(MotionEvent.ACTION_UP, 50));
		return r.calls;
	}

	@Test
	public void pinchReachesTheListenerAsBeginScaleAndEnd() {
		assertEquals(Arrays.asList("begin 150.0", "scale 2.0", "scale 1.5", "end"), pinch(new Recorder()));
	}

	@Test
	public void refusedBeginIgnoresThePinchAndRefusedStepsAddUp() {
		Recorder refused = new Recorder();
		// With begin refused, the detector makes no scale or end calls for the rest of the pinch.
		refused.acceptBegin = false;
		assertEquals(Arrays.asList("begin 150.0"), pinch(refused));
		Recorder notTaken = new Recorder();
		// When onScale returns false, the span it measured from is kept, so the second step is
		// 300/100 = 3.0 instead of 1.5.
		notTaken.acceptScale = false;
		assertEquals(Arrays.asList("begin 150.0", "scale 2.0", "scale 3.0", "end"), pinch(notTaken));
	}

	@Test
	public void serverListAppendsReadsUpdatesAndDeletes() throws Exception {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("cfgFile", Context.MODE_PRIVATE);
		ServerListClass sl = new ServerListClass(sp);
		// A node's fields go in the order title, IP, user name, password, port; UpdateNode and
		// DeleteNode find their node by title.
		sl.AppendNode(new String[] { "one", "10.0.0.1", "ann", "pw1", "80" });
		sl.AppendNode(new String[] { "two", "10.0.0.2", "bob", "pw2", "81" });
		sl.AppendNode(new String[] { "three", "10.0.0.3", "cy", "pw3", "82" });
		sl.AppendNode(new String[] { new String(), "", "", "", "" }); // an empty title, as a form's empty field gives
		sl.UpdateNode(new String[] { "three", "10.0.0.33", "cyd", "pw33", "8080" });
		sl.DeleteNode("two");
		// read on a thread of its own: a wrong count would loop for ever
		DataModelClass[][] read = new DataModelClass[1][];
		// The one-element array carries the result out of the lambda. The daemon flag keeps a
		// stuck read from holding the JVM open, and a read still missing after 5 s leaves null,
		// which fails at the length check.
		Thread reader = new Thread(() -> read[0] = new ServerListClass(sp).ReadNodes());
		reader.setDaemon(true);
		reader.start();
		reader.join(5000);
		DataModelClass[] nodes = read[0];
		// Of the four appended nodes, "two" is deleted and the empty-title one is not listed,
		// which leaves "one" and then "three" in append order.
		assertEquals(2, nodes.length);
		assertEquals("one", nodes[0].FSTitle);
		assertEquals("10.0.0.1", nodes[0].FSIP);
		assertEquals("three", nodes[1].FSTitle);
		assertEquals(Arrays.asList("10.0.0.33", "cyd", "pw33", "8080"),
				Arrays.asList(nodes[1].FSIP, nodes[1].FSUsername, nodes[1].FSPwd, nodes[1].FSPort));
	}

	@Test
	public void adapterRowsAndDialogsShowAndClose() throws Exception {
		// The activity serves as the context for the adapter, the views and the dialogs.
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
		List<HostInfo> hosts = Arrays.asList(
				new HostInfo(1, "office", "10.0.0.1", "u", "p", "80", "", 1024, 768, 16, "", 0, 0, 0),
				new HostInfo(2, "lab", "10.0.0.2", "u", "p", "80", "", 1024, 768, 16, "", 0, 0, 0));
		ServerListAdapter adapter = new ServerListAdapter(activity, hosts);
		FrameLayout parent = new FrameLayout(activity);
		// Rows are built by position with no view to reuse; asking for 1 before 0 shows that each
		// row takes its name from its own host.
		assertEquals("lab", ((TextView) adapter.getView(1, null, parent).findViewById(R.id.serverlist_item_name)).getText());
		assertEquals("office", ((TextView) adapter.getView(0, null, parent).findViewById(R.id.serverlist_item_name)).getText());

		final boolean[] yes = { false };
		DialogUtil.showYesNoPrompt(activity, "t", "sure?", "yes", (d, w) -> yes[0] = true, "no", null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dismissal after the click runs through the main looper, so the looper is idled
		// before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(yes[0]);
		assertFalse(prompt.isShowing());

		DialogUtil.ShowProgressDialog(activity, "t", "wait");
		// The static form keeps its dialog in the static mProgressDialog, which
		// CloseProgressDialog dismisses.
		ProgressDialog progress = DialogUtil.mProgressDialog;
		assertTrue(progress.isShowing());
		DialogUtil.CloseProgressDialog();
		assertFalse(progress.isShowing());
		// the instance form stays up while its thread works, and closes after it
		final java.util.concurrent.CountDownLatch go = new java.util.concurrent.CountDownLatch(1);
		// This overload takes a thread whose end closes the dialog; the latch keeps the thread
		// alive until the dialog has been seen showing.
		new DialogUtil().ShowProgressDialog(activity, "t", "work", new Thread(() -> {
			try {
				go.await();
			} catch (InterruptedException e) {
			}
		}));
		progress = DialogUtil.mProgressDialog;
		assertTrue(progress.isShowing());
		go.countDown();
		// Polls up to 500 times 10 ms, idling the main looper each time so the close posted after
		// the thread ends can run.
		for (int i = 0; i < 500 && progress.isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());

		myprogressDialog mine = new myprogressDialog(activity, "loading");
		mine.show();
		assertEquals("loading", ((TextView) mine.findViewById(R.id.id_tv_loadingmsg)).getText());
		// Losing window focus dismisses this dialog.
		mine.onWindowFocusChanged(false);
		assertFalse(mine.isShowing());
	}

	@Test
	public void httpGetReturnsTheGb2312BodyOf200AndTheErrorTextOtherwise() throws Exception {
		// Port 0 picks a free port. Every path gets the same GB2312 body, with status 200 only for
		// /ok and 404 for anything else.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = "[result]\n应用".getBytes("GB2312");
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/ok") ? 200 : 404, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			HttpGetClass ok = new HttpGetClass(base + "/ok");
			ok.Execute();
			// For 200, the body comes back decoded from GB2312 with its line break kept.
			assertEquals("[result]\n应用", ok.gethttpstr());
			HttpGetClass missing = new HttpGetClass(base + "/RAPAGENT.xgi");
			missing.Execute();
			// Any other status gives a fixed error text instead of the body.
			assertEquals("网络请求失败", missing.gethttpstr());
		} finally {
			// Stopped in finally so a failed assertion does not leave the port bound.
			server.stop(0);
		}
	}
}
