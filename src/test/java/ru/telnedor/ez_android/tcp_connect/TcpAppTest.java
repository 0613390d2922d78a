package ru.telnedor.ez_android.tcp_connect;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.function.BooleanSupplier;

/** The jobs of ../shared/JOBS.md, through both screens, with all traffic on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TcpAppTest {
    /**
     * Russian status texts, matched exactly: the screens start in Russian here, and stop and
     * several waits compare status_txt against them.
     */
    static final String CONNECTING = "подключаюсь..";
    static final String ESTABLISHED = "Соединение установлено";
    static final String CLOSED = "Соединение закрыто";

    // Job 1
    @Test
    public void firstLaunchAsksForTheStartupModeAndOpensTheServer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The negative button of the startup dialog picks server mode; the positive button of the
        // follow-up dialog saves it, and the preference checks below read that back.
        press(DialogInterface.BUTTON_NEGATIVE, "Конфигурация");
        press(DialogInterface.BUTTON_POSITIVE, "Запомнить выбор?");

        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("config_server", false));
        assertFalse(prefs.getBoolean("show_dialog", true));
        assertStarted(activity, ServerActivity.class);
    }

    // Job 2
    @Test
    public void rememberedStartupModeDecidesTheScreen() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Menu item 4 opens the startup-mode dialog, where the negative button stores server mode.
        shadowOf(first).clickMenuItem(4);
        press(DialogInterface.BUTTON_NEGATIVE, "При старте приложения запускать:");

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(second.isFinishing());
        assertStarted(second, ServerActivity.class);

        // client() passes the st_srv extra, which keeps this screen open instead of forwarding, so
        // the mode can be switched back to client here.
        MainActivity fromServer = client();
        assertFalse(fromServer.isFinishing());
        assertNull(shadowOf(fromServer).getNextStartedActivity());
        shadowOf(fromServer).clickMenuItem(4);
        press(DialogInterface.BUTTON_POSITIVE, "При старте приложения запускать:");

        MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(third.isFinishing());
        assertNull(shadowOf(third).getNextStartedActivity());
    }

    // Job 3
    @Test
    public void clientLogsTheServerAnswersAndRemembersTheAddress() throws Exception {
        // The server binds only loopback and times accept out after 5 s, so a client that never
        // connects fails the test instead of hanging it.
        try (ServerSocket server = localServer()) {
            MainActivity activity = connectClient(server.getLocalPort());
            try (Socket peer = server.accept()) {
                peer.getOutputStream().write("hello".getBytes());
                // The client answers the received text with message_OK.
                assertEquals("message_OK", read(peer));
            }
            // Received text is logged with the sender's prefix and a newline, so "server: hello"
            // comes first.
            waitFor(() -> text(activity, R.id.recieve_txt).startsWith("server: hello\n"));
            waitFor(() -> text(activity, R.id.status_txt).equals(ESTABLISHED));
            assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
            stop(activity);

            // A new client screen comes up with the last IP and port already filled in.
            MainActivity next = client();
            assertEquals("127.0.0.1", text(next, R.id.IP_adr));
            assertEquals(Integer.toString(server.getLocalPort()), text(next, R.id.PORT_adr));
        }
    }

    // Job 4
    @Test
    public void clientSendsTheTypedText() throws Exception {
        try (ServerSocket server = localServer()) {
            MainActivity activity = connectClient(server.getLocalPort());
            try (Socket peer = server.accept()) {
                waitFor(() -> text(activity, R.id.status_txt).equals(ESTABLISHED));
                // The wrapper is swapped in only once the connection is up, when the static socket
                // is set. The send path reads MainActivity.socket, so the wrapper sees which
                // thread asks for the output stream.
                RecordingSocket socket = new RecordingSocket(MainActivity.socket);
                MainActivity.socket = socket;
                type(activity, R.id.send_tt, "ping");
                click(activity, R.id.send_bt);
                assertEquals("ping", read(peer));
                // Sending has to run off the main thread.
                assertNotEquals(getMainLooper().getThread(), socket.writer);
                waitFor(() -> MainActivity.message_Log.startsWith("client: ping\n"));
            }
            stop(activity);
        }
    }

    // Job 5
    @Test
    public void clientStopEndsTheLoopAndClosesTheSocket() throws Exception {
        try (ServerSocket server = localServer()) {
            MainActivity activity = connectClient(server.getLocalPort());
            try (Socket peer = server.accept()) {
                waitFor(() -> text(activity, R.id.status_txt).equals(ESTABLISHED));
                stop(activity);
                // End of stream on the peer shows that Stop closed the client's socket.
                assertEquals(-1, peer.getInputStream().read());
            }
            assertEquals(AsyncTask.Status.FINISHED, activity.connectTCP.getStatus());
            // A short accept timeout shows that the stopped client does not dial again: accept has
            // to time out.
            server.setSoTimeout(300);
            assertThrows(SocketTimeoutException.class, server::accept);
        }
    }

    // Job 6, started with nothing focused, as on a device in touch mode
    @Test
    public void serverShowsItsAddressLogsTheClientAndAnswers() throws Exception {
        ServerActivity activity = server();
        assertEquals("IP server " + activity.getLocalIpAddress(), text(activity, R.id.IP_adr));
        int port = freePort();
        // No view has focus, so the start click has to work without a focused field.
        assertNull(activity.getCurrentFocus());
        startServer(activity, port);

        try (Socket peer = connect(port)) {
            peer.getOutputStream().write("hi".getBytes());
            assertEquals("message_OK", read(peer));
        }
        waitFor(() -> text(activity, R.id.recieve_txt).contains("client: hi\n"));
        stop(activity);
        assertEquals(Integer.toString(port), text(server(), R.id.PORT_adr));
    }

    // Job 7
    @Test
    public void serverSendsTheTypedTextAndStops() throws Exception {
        ServerActivity activity = server();
        int port = freePort();
        startServer(activity, port);
        try (Socket peer = connect(port)) {
            waitFor(() -> text(activity, R.id.status_txt).equals(ESTABLISHED));
            RecordingSocket socket = new RecordingSocket(ServerActivity.socket);
            ServerActivity.socket = socket;
            type(activity, R.id.send_tt, "hello");
            click(activity, R.id.send_bt);
            assertEquals("hello", read(peer));
            assertNotEquals(getMainLooper().getThread(), socket.writer);
            waitFor(() -> ServerActivity.message_Log.startsWith("server: hello\n"));
            stop(activity);
            assertEquals(-1, peer.getInputStream().read());
        }
        // After Stop the listening socket is closed, so a new connection to the port is refused.
        assertTrue(ServerActivity.ss.isClosed());
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port));
    }

    // Job 8
    @Test
    public void logClearEmptiesTheLogOnBothScreens() {
        // Both static logs are preset and the view is filled, so Clear has to empty the field as
        // well as the view on each screen.
        MainActivity.message_Log = "server: hello\n";
        ServerActivity.message_Log = "client: hi\n";
        for (Activity activity : new Activity[] {client(), server()}) {
            ((TextView) activity.findViewById(R.id.recieve_txt)).setText("log");
            click(activity, R.id.log_clear);
            assertEquals("", text(activity, R.id.recieve_txt));
        }
        assertEquals("", MainActivity.message_Log);
        assertEquals("", ServerActivity.message_Log);
    }

    // Job 9
    @Test
    public void languageChoiceRestartsTheScreenInEnglish() throws Exception {
        MainActivity activity = connectClient(freePort());
        // Menu item 3 opens the language dialog; its positive button switches to English and
        // restarts the screen.
        shadowOf(activity).clickMenuItem(3);
        press(DialogInterface.BUTTON_POSITIVE, "Язык:");
        assertTrue(activity.isFinishing());
        // The restart also ends the connecting task started above.
        waitFor(() -> activity.connectTCP.getStatus() == AsyncTask.Status.FINISHED);
        Intent restart = shadowOf(activity).getNextStartedActivity();

        // The intent that the finishing screen started is replayed to build the restarted screen.
        MainActivity english = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("CONNECT", text(english, R.id.btn_conect));
        AlertDialog startup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Configuration", shadowOf(startup).getTitle());
        assertEquals("Server", startup.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        Menu menu = new RoboMenu(english);
        english.onCreateOptionsMenu(menu);
        assertEquals("Start Server", menu.findItem(1).getTitle());

        ServerActivity server = server();
        shadowOf(server).clickMenuItem(3);
        press(DialogInterface.BUTTON_POSITIVE, "Язык:");
        Intent serverRestart = shadowOf(server).getNextStartedActivity();
        ServerActivity englishServer = Robolectric.buildActivity(ServerActivity.class, serverRestart).setup().get();
        assertEquals("START", text(englishServer, R.id.btn_conect));
    }

    // Job 10
    @Test
    public void helpAndAboutShowTheirTextsInTheChosenLanguage() {
        MainActivity activity = client();
        // Item 5 shows help and item 6 the about text; dialogText reads them from the dialog's
        // tvTime view.
        shadowOf(activity).clickMenuItem(5);
        assertEquals(activity.getString(R.string.help_), dialogText());
        shadowOf(activity).clickMenuItem(6);
        assertEquals(activity.getString(R.string.save_data1), dialogText());

        // Setting lang_RU to false in the server screen's preference file, with commit, before the
        // screen is built makes it open in English.
        RuntimeEnvironment.getApplication().getSharedPreferences("ServerActivity", Context.MODE_PRIVATE)
                .edit().putBoolean("lang_RU", false).commit();
        ServerActivity server = server();
        shadowOf(server).clickMenuItem(5);
        assertEquals(server.getString(R.string.help_EN), dialogText());
        shadowOf(server).clickMenuItem(6);
        assertEquals(server.getString(R.string.save_data1_EN), dialogText());
    }

    // Job 11
    @Test
    public void switchingScreensStopsTheRunningTask() throws Exception {
        MainActivity activity = connectClient(freePort());
        // Nothing listens on the free port, so the client keeps connecting; waiting for that
        // status makes sure the task runs before the switch.
        waitFor(() -> text(activity, R.id.status_txt).equals(CONNECTING));
        // Item 1 switches to the server screen and has to end the client task first.
        shadowOf(activity).clickMenuItem(1);
        waitFor(() -> activity.connectTCP.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(activity.isFinishing());
        assertStarted(activity, ServerActivity.class);

        ServerActivity server = server();
        startServer(server, freePort());
        // The server task is listening once this waiting status shows.
        waitFor(() -> text(server, R.id.status_txt).equals("жду подключений.."));
        // Item 2 switches back. The listening socket has to close, and the client screen is
        // started with st_srv true, so it does not forward to the server again.
        shadowOf(server).clickMenuItem(2);
        waitFor(() -> ServerActivity.ss.isClosed());
        assertTrue(server.isFinishing());
        Intent client = assertStarted(server, MainActivity.class);
        assertTrue(client.getBooleanExtra("st_srv", false));
    }

    // Job 12
    @Test
    public void exitAsksFirstAndStopsTheRunningTask() throws Exception {
        MainActivity activity = connectClient(freePort());
        // Back opens the exit question; its negative button leaves the screen running.
        activity.onBackPressed();
        press(DialogInterface.BUTTON_NEGATIVE, "Выйти из приложения?");
        assertFalse(activity.isFinishing());
        // Item 7 asks the same question; the positive button finishes the screen and ends the
        // task.
        shadowOf(activity).clickMenuItem(7);
        press(DialogInterface.BUTTON_POSITIVE, "Выйти из приложения?");
        assertTrue(activity.isFinishing());
        waitFor(() -> activity.connectTCP.getStatus() == AsyncTask.Status.FINISHED);

        ServerActivity server = server();
        int port = freePort();
        startServer(server, port);
        // The connect retries until the server listens; the socket is then closed at once.
        connect(port).close();
        server.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE, "Выйти из приложения?");
        assertTrue(server.isFinishing());
        waitFor(() -> ServerActivity.ss.isClosed());
    }

    // Job 13
    @Test
    public void bothScreensCarryTheAdsStandIn() {
        MainActivity activity = client();
        ServerActivity server = server();
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        assertTrue(server.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void emptyPortShowsTheNotSetToast() {
        // With the fields left empty, both screens show the same not-set toast; reset drops the
        // first toast so the second check cannot pass on it.
        click(client(), R.id.btn_conect);
        assertEquals("Не установлен IP, PORT", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(server(), R.id.btn_conect);
        assertEquals("Не установлен IP, PORT", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clientKeepsTryingWhileNoServerIsThere() throws Exception {
        // The free port was released, so nothing listens. After 300 ms and a round of main-thread
        // work, the status still shows connecting and the progress bar stays visible: failed
        // attempts are not reported as closed.
        MainActivity activity = connectClient(freePort());
        waitFor(() -> text(activity, R.id.status_txt).equals(CONNECTING));
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals(CONNECTING, text(activity, R.id.status_txt));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        stop(activity);
    }

    @Test
    public void serverOnABusyPortClosesAtOnce() throws Exception {
        // Port 0 gets a free port from the system, and this socket holds it. The server screen
        // therefore cannot bind, closes at once and hides the progress bar.
        try (ServerSocket busy = new ServerSocket(0)) {
            ServerActivity activity = server();
            startServer(activity, busy.getLocalPort());
            waitFor(() -> text(activity, R.id.status_txt).equals(CLOSED));
            assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        }
    }

    static MainActivity client() {
        // st_srv keeps MainActivity from forwarding to the server screen when server mode is
        // stored, as Job 2 shows.
        Intent intent = new Intent().putExtra("st_srv", true);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static ServerActivity server() {
        return Robolectric.buildActivity(ServerActivity.class).setup().get();
    }

    static MainActivity connectClient(int port) {
        MainActivity activity = client();
        type(activity, R.id.IP_adr, "127.0.0.1");
        type(activity, R.id.PORT_adr, Integer.toString(port));
        click(activity, R.id.btn_conect);
        return activity;
    }

    /**
     * Only the port is typed; the server screen needs no IP.
     */
    static void startServer(ServerActivity activity, int port) {
        type(activity, R.id.PORT_adr, Integer.toString(port));
        click(activity, R.id.btn_conect);
    }

    /** Presses Stop and waits until the task reports the closed connection. */
    static void stop(Activity activity) throws InterruptedException {
        click(activity, R.id.btn_stop);
        waitFor(() -> text(activity, R.id.status_txt).equals(CLOSED));
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void press(int button, String title) {
        // The title check makes a test fail on the wrong dialog. Idling afterwards runs what the
        // click posted, such as a follow-up dialog or a finish.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static String dialogText() {
        return ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.tvTime)).getText().toString();
    }

    static Intent assertStarted(Activity from, Class<?> screen) {
        // Takes the next started intent off the queue; if nothing was started it is null and
        // getComponent throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs what the background tasks post to the main thread until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s. Each round idles the main looper so posted
        // updates reach the views, and the final assertion fails the test if time ran out.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static ServerSocket localServer() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        return server;
    }

    static int freePort() throws IOException {
        // The socket closes on return, so the port is free but not reserved, and another bind
        // could take it before the test uses it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Connects to 127.0.0.1 once the server task listens on the port. */
    static Socket connect(int port) throws Exception {
        // Up to 101 attempts 50 ms apart, about 5 s; only refusals are retried, and the last one
        // is rethrown.
        for (int i = 0; ; i++) {
            try {
                Socket socket = new Socket("127.0.0.1", port);
                socket.setSoTimeout(5000);
                return socket;
            } catch (ConnectException e) {
                if (i == 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    /** The screen's socket, recording the thread that writes to it. */
    static class RecordingSocket extends Socket {
        final Socket socket;
        /**
         * Volatile because it is set on the sending thread and read on the test thread.
         */
        volatile Thread writer;

        RecordingSocket(Socket socket) {
            this.socket = socket;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return socket.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            // Records the caller before delegating, so any thread that fetches the stream to write
            // is noted.
            writer = Thread.currentThread();
            return socket.getOutputStream();
        }

        @Override
        public synchronized void close() throws IOException {
            socket.close();
        }
    }

    static String read(Socket socket) throws IOException {
        // One read of up to 1024 bytes, decoded with the platform charset. A message split across
        // reads comes back cut short, and end of stream gives size -1, which makes the String
        // constructor throw.
        byte[] buffer = new byte[1024];
        InputStream in = socket.getInputStream();
        int size = in.read(buffer);
        return new String(buffer, 0, size);
    }
}
