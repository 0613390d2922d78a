/*
 * Runs a TCP server screen that handles one message per client. Start reads the port field, saves
 * it in the activity preferences and launches Connect_TCP. Its background loop accepts a client,
 * reads one chunk of up to 1024 chars, replies "message_OK", closes that client and waits for the
 * next. The background thread hands its results to the UI through static fields such as
 * status_SERVER, flag_progress, mServerMessage and message_Log, and two Handlers apply them to the
 * views on the main thread. Stop, exit, a language change and the switch to the client screen end
 * the loop by clearing mRun and cancelling the task.
 */
package ru.telnedor.ez_android.tcp_connect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class ServerActivity extends AppCompatActivity
{

    static String mes = "";
    /**
     * Replaced in onCreate by getLocalIpAddress and only shown in IP_adr; the server itself binds
     * on all addresses.
     */
    static String SERVER_IP = "192.168.1.35";
    /**
     * Built up by the background read and shown, then reset to empty, by handler on the main
     * thread.
     */
    private String mServerMessage = "";

    static ProgressBar progressBar;
    /**
     * Written by the background loop and by onPostExecute or onCancelled; handlstatus copies it
     * into the status view.
     */
    static String status_SERVER = "";
    static EditText send_txt;
    static EditText port;

    /**
     * The current client, set by accept; close_socket closes it but does not set it to null, so a
     * later Send writes to a closed socket and fails.
     */
    static Socket socket;
    /**
     * Listening socket; closed in onPostExecute or onCancelled when the task ends.
     */
    static ServerSocket ss;
    static TextView status;

    static String tag = "TAG";
    /**
     * Whole conversation, newest line first, as shown in ress.
     */
    static String message_Log = "";
    static TextView ress;
    static TextView log_clear;
    static TextView logtxt;
    static TextView IP_adr;
    Button send_bt;
    Button con_bt;
    Button btn_stop;
    /**
     * Taken from the port field on each Start; 8005 is used only until then.
     */
    static int SERVER_PORT = 8005;
    /**
     * True during a Send-button send so that send_mess_ logs it; the read-failure path also sets
     * it to skip the automatic reply.
     */
    static boolean flag_send = false;
    /**
     * True only between a successful accept and close_socket; it gates the read step.
     */
    static boolean status_socket = false;
    /**
     * close_socket also closes ss only when this is true.
     */
    static boolean flag_stop = false;
    static boolean flag_recieve = false;
    /**
     * Spinner is visible while true, that is, while the loop waits for a client.
     */
    static boolean flag_progress = true;

    private BufferedReader mBufferIn;
    /**
     * Char count of the last read, or -1 when the client closed without sending.
     */
    int size;

    static boolean lang_EN = false;

    SharedPreferences sPref;
    final String saved_config = "config_save";
    /**
     * Read buffer; one message is at most its 1024 chars.
     */
    char[] buff = new char[1024];

    InterstitialAd mInterstitialAd;

    /**
     * Empties the stored log and the view and turns the label bright red; handler turns it back to
     * dark red when a new client message arrives.
     */
    private View.OnClickListener clear = new View.OnClickListener()
    {
        public void onClick(View arg0)
        {
            log_clear.setTextColor(Color.rgb(255, 0, 0));
            message_Log = "";
            ress.setText("");
        }
    };

    private View.OnClickListener stop_ = new View.OnClickListener() {
        public void onClick(View arg0) {
            hide_klava();
            // cancel(true) unblocks neither accept() nor a read. close_socket() ends a pending
            // read, the loop stops on the cleared mRun within one 2 s accept timeout, and
            // onCancelled then closes the server socket.
            if(mRun)
            {
                mRun = false;
                close_socket();
                Log.d(tag, "chanel ASYNCTASK: "+ connectTcp.isCancelled());
                connectTcp.cancel(true);
                Log.d(tag, "chanel ASYNCTASK: "+ connectTcp.isCancelled());
            }
            else
            {
                Log.d(tag, "mRun - false;");
            }
        }
    };

    /**
     * Does nothing while the loop runs. For "8005" the port is saved and a new task is started; an
     * empty or non-numeric field throws NumberFormatException and shows the toast instead.
     */
    private View.OnClickListener connect = new View.OnClickListener()
    {
        public void onClick(View arg0)
        {
            hide_klava();
            if(!mRun)
            {
                try {
                    SERVER_PORT = Integer.parseInt(port.getText().toString());
                    // Saving the port lets onCreate refill the field on the next launch.
                    saved_config("port", SERVER_PORT);
                    connectTcp = new Connect_TCP();
                    connectTcp.execute();
                }
                catch (Exception e)
                {
                    String mess_err = "Не установлен IP, PORT";
                    Log.d(tag, mess_err);
                    if(lang_EN)
                    {
                        String mess_err_en = "IP address or PORT not set, ";
                        show_mess_up(mess_err_en);
                    }
                    else show_mess_up(mess_err);
                }
            }
        }
    };


    Connect_TCP connectTcp;



    private View.OnClickListener btn_send = new View.OnClickListener()
    {
        public void onClick(View arg0)
        {
            mes = send_txt.getText().toString();
            flag_send = true;
            // The socket may not be written on the main thread, so the send runs on its own thread.
            final String mmm = mes;
            new Thread(new Runnable()
            {
                public void run()
                {
                    send_mess_(mmm);
                }
            }).start();
        }
    };

    /**
     * Runs on the main thread so the background loop can change the status text and spinner, which
     * it may not touch itself.
     */
    Handler handlstatus = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            status.setText(status_SERVER);
            if(flag_progress)
            {
                progressBar.setVisibility(View.VISIBLE);
            }
            else
            {
                progressBar.setVisibility(View.GONE);
            }
        };
    };

    /**
     * For a received "hi", mServerMessage becomes "client: hi\n" and is put in front of
     * message_Log. The screen refreshes here, which also shows any sent lines added since.
     */
    Handler handler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            mServerMessage = "client: " + mServerMessage + "\n";
            message_Log = mServerMessage + message_Log;
            ress.setText(message_Log);
            for(int i = 0; i<buff.length; i++)
            {
                // Blanks the buffer after each message.
                buff[i] = ' ';
            }
            // Reset so the next read starts a new message instead of appending to this one.
            mServerMessage = "";
            flag_recieve = false;
            log_clear.setTextColor(Color.rgb(85, 3, 3));
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);

        btn_stop = (Button) findViewById(R.id.btn_stop);
        send_bt = (Button) findViewById(R.id.send_bt);
        ress = (TextView) findViewById(R.id.recieve_txt);
        status =  (TextView) findViewById(R.id.status_txt);
        log_clear = (TextView) findViewById(R.id.log_clear);
        logtxt =  (TextView) findViewById(R.id.log_txt);
        send_txt = (EditText) findViewById(R.id.send_tt);
        IP_adr = (TextView)findViewById(R.id.IP_adr);
        port = (EditText)findViewById(R.id.PORT_adr);
        con_bt = (Button) findViewById(R.id.btn_conect);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        send_bt.setOnClickListener(btn_send);
        log_clear.setOnClickListener(clear);
        con_bt.setOnClickListener(connect);
        btn_stop.setOnClickListener(stop_);
        try
        {
            // May leave SERVER_IP null when no address qualifies, so the label reads "IP server
            // null".
            SERVER_IP = getLocalIpAddress();
            Log.d(tag, "ServerSocket adress "+ SERVER_IP);
            IP_adr.setText("IP server "+ SERVER_IP);
        }
        catch (Exception e)
        {
            Log.d(tag, "get adress Exception");
        }

        read_lang();
       // A stored 0 means no port was saved, so the field keeps its layout default.
       if(read_config_int("port") != 0)
       {
           port.setText(Integer.toString(read_config_int("port")));
       }

        // Starts the banner ad and preloads the interstitial that onBackPressed may show.
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        requestNewInterstitial();

    }


    private void requestNewInterstitial()
    {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }



    void show_mess_up(String str)
    {
        Toast.makeText(this, str,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * The lang_RU key defaults to true, so with nothing saved the screen is Russian; only a stored
     * false switches the texts below to English.
     */
    void read_lang()
    {
        if(!read_config_bool("lang_RU"))
        lang_EN = true;
        else lang_EN = false;
        Log.d(tag, "lang_RU config: " + read_config_bool("lang_RU"));
        if(lang_EN)
        {
            status.setText("STATUS SOCKET");
            con_bt.setText("START");
            btn_stop.setText("STOP");
            send_bt.setText("SEND");
            send_txt.setHint("Message for Client");
            logtxt.setText("Log message");
            log_clear.setText("Log clear");
        }
        else
        {
            status.setText("Статус соединения");
            con_bt.setText("Старт");
            btn_stop.setText("Стоп");
            send_bt.setText("Отправить");
            send_txt.setHint("Сообщения для клиента");
            logtxt.setText("Лог сообщений");
            log_clear.setText("Очистить лог");
        }
    }

    /**
     * Called from the send thread and from the background loop, never from the main thread. If no
     * client was ever accepted, socket is null, and the NullPointerException lands in the generic
     * catch.
     */
    void send_mess_(String mmm)
    {
        // getBytes uses the platform default charset, and the bytes go out as they are, with no
        // length prefix or terminator.
        byte[] buf = mmm.getBytes();
        try
        {
            // The stream is not closed, so the connection stays open for the reply or the next
            // Send.
            OutputStream sout = socket.getOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(sout);
            dataOutputStream.write(buf);
            Log.d(tag, "message_sended: " + mmm);
        }
        catch (IOException e)
        {
            Log.d(tag, "message_not sended");
            flag_send = false;
        }
        catch (Exception e)
        {
            Log.d(tag, "Exception message_not sended");
            flag_send = false;
        }

        // Only sends from the Send button set flag_send, and a failed write clears it, so only
        // messages that were sent are logged as "server: ...". The screen shows the new line only
        // when the next client message, or a Clear, resets ress.
        if(flag_send)
        {
            String s = "server: " +mmm + "\n";
            message_Log = s + message_Log;
        }
        flag_send = false;
        hide_klava();
    }

    /** ASYNC TASK OF CONNECT!!!!!! **/
    class Connect_TCP extends AsyncTask<Void, Void, Void>
    {
        /**
         * Sets mRun itself, so Start may be pressed again only after the task has begun. A bind
         * failure leaves mRun false and skips the loop.
         */
        protected Void doInBackground(Void... arg)
        {
            mRun = true;
            try
            {
                // An out-of-range port such as 70000, or one already in use, throws here and lands
                // in the catch below.
                ss = new ServerSocket(SERVER_PORT);
                // With this timeout accept returns every 2 s, so the loop rechecks mRun. The
                // timeout is an IOException, so an idle server passes through the IOException
                // branch each cycle and shows "Connection lost.." briefly before "Waiting" again.
                ss.setSoTimeout(2000);
            }
            catch(Exception er)
            {
                Log.d(tag, "Exception ss ");
                er.printStackTrace();
                mRun = false;
            }
            while(mRun)
            {
                if(!lang_EN)
                    status_SERVER = "жду подключений..";
                else status_SERVER = "Waiting for connections..";
                       flag_progress = true;
                handlstatus.sendEmptyMessage(0);
                try
                {
                    // Blocks for up to 2 s; on success the client's socket replaces the previous
                    // one.
                    socket = ss.accept();
                    Log.d(tag, "Connect OK!");
                    if(lang_EN)
                        status_SERVER = "Connection established";
                    else status_SERVER = "Соединение установлено";
                    status_socket = true;
                    flag_progress = false;
                }
                catch (SocketException e)
                {
                    // Thrown when ss is closed while accept waits. Clearing mRun ends the loop,
                    // and a cancelled task returns at once so that onCancelled runs.
                    Log.d(tag, "Runtime: ");
                    mRun = false;
                    if (isCancelled())
                    {
                        return null;
                    }
                }
                catch (UnknownHostException e)
                {
                    Log.d(tag, "UnknownHostException");
                    if(!lang_EN)
                        status_SERVER = "Связь потеряна..";
                        else status_SERVER = "Connection lost..";
                    status_socket = false;
                    e.printStackTrace();
                }
                catch (IOException ee)
                {
                    Log.d(tag, "Connect FAIL!");
                    if(!lang_EN)
                        status_SERVER = "Связь потеряна..";
                        else status_SERVER = "Connection lost..";
                    status_socket = false;
                    ee.printStackTrace();
                }

                // Posted whether or not a client came in, so the status shows the result of this
                // accept.
                handlstatus.sendEmptyMessage(0);
                if(status_socket)
                {
                    try
                    {
                        mBufferIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        Log.d(tag, "wait read...");
                        // A single read: a message split across packets or longer than 1024 chars
                        // is cut to what this call returns, and the rest is never read. A client
                        // that closes without sending gives -1, so an empty "client: " line is
                        // logged and no reply is sent.
                        size = mBufferIn.read(buff);
                        Log.d(tag,"данные приняты: "+ size);
                        for (int i = 0; i<size; i++)
                            mServerMessage = mServerMessage+buff[i];
                        mes = mServerMessage;
                        handler.sendEmptyMessage(0);
                    }
                    catch (Exception e)
                    {
                        Log.d(tag, "ERR recieve!");
                        status_socket = false;
                        // Skips the "message_OK" reply below for a failed read.
                        flag_send =true;
                    }
                    if(!flag_send && size != -1)
                    {
                        // flag_send is false here, so send_mess_ does not add this reply to the
                        // log.
                        send_mess_("message_OK");
                    }
                }
                // Ends this client after one exchange; the next pass of the loop waits for a new
                // connection.
                close_socket();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            Log.d(tag, "onPostExecute");
            flag_progress = false;
            if(lang_EN)
                status_SERVER = "Connection closed";
                else status_SERVER = "Соединение закрыто";
            handlstatus.sendEmptyMessage(0);
            try
            {
                ss.close();
            }
            catch (Exception e)
            {
                Log.d(tag, "ss.close: "+ ss);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            flag_progress = false;
            if(lang_EN)
                status_SERVER = "Connection closed";
                else status_SERVER = "Соединение закрыто";
            try
            {
                ss.close();
            }
            catch (Exception e)
            {
                Log.d(tag, "onCancelled ss.close: "+ ss);
            }
            handlstatus.sendEmptyMessage(0);
            Log.d(tag, "Cancel" + ss);
        }
    }


    /**
     * Also resets status_socket and flag_send even when no client was connected, so the loop and
     * send_mess_ start the next client from a clean state.
     */
    void close_socket()
    {
        if(socket != null)
        {
            try
            {
                socket.close();
                Log.d(tag, "socket close");
                if(flag_stop)
                ss.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                Log.d(tag, "socket close FAIL");
            }
        }
        status_socket = false;
        flag_send = false;
        Log.d(tag, "socket NULL "+ socket + "ss: "+ ss);
    }

    /**
     * Stored in this activity's own preferences; commit writes before returning, so a following
     * read sees the value.
     */
    void saved_config(String name, int par)
    {
        sPref = getPreferences( MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(name, par);
        ed.commit();
    }

    void saved_config(String name, String par)
    {
        sPref = getPreferences( MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(name, par);
        ed.commit();
    }

    void saved_config(String name, boolean par)
    {
        sPref = getPreferences( MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(name, par);
        ed.commit();
    }

    String read_config_str(String name)
    {
        sPref = getPreferences( MODE_PRIVATE);
        return sPref.getString(name, "");
    }

    /**
     * Missing keys read as true; read_lang relies on that for the Russian default.
     */
    boolean read_config_bool(String name)
    {
        sPref = getPreferences( MODE_PRIVATE);
        return sPref.getBoolean(name, true);
    }

    /**
     * Missing keys read as 0, which onCreate treats as "no saved port".
     */
    int read_config_int(String name)
    {
        sPref = getPreferences( MODE_PRIVATE);
        return sPref.getInt(name, 0);
    }

    /**
     * True only when the int under "config_save" equals 1; a missing key gives false.
     */
    boolean return_saved_config()
    {
        boolean bit_show = false;
        sPref = getPreferences( MODE_PRIVATE);
        if(sPref.getInt(saved_config, 0) == 1)
            bit_show = true;
        return bit_show;
    }

    /**
     * Set by the background task at start and cleared by Stop, the client menu item or an accept
     * failure; Start and Stop both test it.
     */
    private boolean mRun = false;
    /**
     * The negative button is "Русский" and the positive "English". The choice is saved as lang_RU,
     * then the activity restarts so read_lang and the menu pick it up.
     */
    DialogInterface.OnClickListener lang_ClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialogInterface, int i)
        {
            switch (i)
            {
                case Dialog.BUTTON_NEGATIVE:
                    saved_config("lang_RU", true);
                    break;
                case Dialog.BUTTON_POSITIVE:
                    saved_config("lang_RU", false);
                    break;
            }
            on_restart();
        }
    };

    //---------------------------------------DIALOGI----------------------------------------------
    DialogInterface.OnClickListener exit_ClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialogInterface, int i)
        {
            switch (i)
            {
                case Dialog.BUTTON_POSITIVE:
                    Log.d(tag, "BUTTON_YES");
                    // Stops a running server as Stop does, so it does not hold the port after the
                    // exit, and closes the current client socket before finishing.
                    stop_.onClick(btn_stop);
                    close_socket();
                    ServerActivity.this.finish();
                    break;
                case Dialog.BUTTON_NEGATIVE:
                    Log.d(tag, "BUTTON_NO");
                    break;
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog diag;
        if (id == 1)
        {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.exit_app);
            adb.setNegativeButton(R.string.select_no, exit_ClickListener);
            adb.setPositiveButton(R.string.select_yes, exit_ClickListener);
            diag = adb.create();
        }
        else if (id == 2)
        {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            LinearLayout view1 = (LinearLayout)getLayoutInflater().inflate(R.layout.dialog, null);
            TextView txt = (TextView)view1.findViewById(R.id.tvTime);
            if(!lang_EN)
                txt.setText(R.string.save_data1);
            else txt.setText(R.string.save_data1_EN);
            adb.setView(view1);
            diag = adb.create();
        }
        else if (id == 4)
        {
            String tmp_lang1;
            String tmp_lang2;
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            if(lang_EN)
            adb.setTitle(R.string.exit_app_EN);
            else adb.setTitle(R.string.exit_app);
            if(lang_EN)
            {
                tmp_lang1 = getResources().getString(R.string.select_no_EN);
                tmp_lang2 = getResources().getString(R.string.select_yes_EN);
            }
            else
            {
                tmp_lang1 = getResources().getString(R.string.select_no);
                tmp_lang2 = getResources().getString(R.string.select_yes);
            }

            adb.setNegativeButton(tmp_lang1, exit_ClickListener);
            adb.setPositiveButton(tmp_lang2, exit_ClickListener);
            diag = adb.create();
        }
        else if (id == 6)
        {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            if(!lang_EN)
            adb.setTitle("Язык:");
            else adb.setTitle("Language:");
            adb.setNegativeButton("Русский", lang_ClickListener);
            adb.setPositiveButton("English", lang_ClickListener);
            diag = adb.create();
        }
        else if (id == 7)
        {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            LinearLayout view1 = (LinearLayout)getLayoutInflater().inflate(R.layout.dialog, null);
            TextView txt = (TextView)view1.findViewById(R.id.tvTime);
            if(!lang_EN)
                txt.setText(R.string.help_);
            else txt.setText(R.string.help_EN);
            adb.setView(view1);
            diag = adb.create();
        }
        else diag = super.onCreateDialog(id);
        return diag;
    }


    /**
     * Finishing before starting the new instance keeps a single server screen on the back stack.
     */
    void on_restart()
    {
        Intent intent_ = new Intent(this, ServerActivity.class);
        // A running server is stopped as Stop does, so the restarted screen can listen on the
        // port again.
        stop_.onClick(btn_stop);
        this.finish();
        this.startActivity(intent_);
    }

    public String getLocalIpAddress()
    {
        try
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); )
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    String ip_add = inetAddress.getHostAddress();
                    // Dotted IPv4 text is at most 15 chars, so every IPv4 address passes, while
                    // longer IPv6 forms are skipped.
                    if (!inetAddress.isLoopbackAddress() && ip_add.length()<18)
                    {
                        return ip_add;
                    }
                }
            }
        }
        catch (SocketException ex)
        {
            ex.getMessage();
        }
        return null;
    }

    @Override
    public void onBackPressed()
    {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
       showDialog(4);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }


    /////////////////////////////--------------MENU-----------------/////////////////////////////
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item 1 ("Start Server") has no case in onOptionsItemSelected, because this screen
        // already is the server.
        int group1Id = 0;
        int group2Id = 1;

        if(lang_EN)
        {
            int groupItem1Id = 1;
            int groupItem2Id = 2;
            int groupItem3Id = 3;
            menu.add(group1Id, groupItem1Id, 0, "Start Server");
            menu.add(group1Id, groupItem2Id, 1, "Start Client");
            menu.add(group1Id, groupItem3Id, 2, "Language");

            // Ids 5, 6 and 7 must match the cases in onOptionsItemSelected.
            menu.add(group2Id, 5, 4, "Help");
            menu.add(group2Id, 6, 5, "About App");
            menu.add(group2Id, 7, 6, "Exit");
        }
        else
            {
                int groupItem1Id = 1;
                int groupItem2Id = 2;
                int groupItem3Id = 3;
                menu.add(group1Id, groupItem1Id, 0, "Запустить сервер");
                menu.add(group1Id, groupItem2Id, 1, "Запустить клиент");
                menu.add(group1Id, groupItem3Id, 2, "Язык");

                menu.add(group2Id, 5, 4, "Помощь");
                menu.add(group2Id, 6, 5, "О приложении");
                menu.add(group2Id, 7, 6, "Выход");
            }


        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Maps menu items to dialogs: 3 opens language (6), 5 opens help (7), 6 opens about (2)
        // and 7 opens exit (4).
        int id = item.getItemId();
        switch (id)
        {
            case 2:
                // Stops a running loop the same way Stop does, so the port is free for the client
                // screen.
                if(mRun)
                {
                    mRun = false;
                    close_socket();
                    connectTcp.cancel(true);
                }
                ServerActivity.this.finish();
                start_client();

                break;
            case 3:
                showDialog(6);
                break;
            case 5:
                showDialog(7);
                break;
            case 6:
                showDialog(2);
                break;
            case 7:
                showDialog(4);
                break;
            default:
                break;
        }
        Log.d(tag, "menu ID " +id + "\nmenu title "+item.getTitle());
        return super.onOptionsItemSelected(item);
    }

    /**
     * The "st_srv" extra tells MainActivity that it was opened from the server screen.
     */
    void  start_client()
    {
        Intent intent_ = new Intent(this, MainActivity.class);
        intent_.putExtra("st_srv", true);
        startActivity(intent_);
    }

    /**
     * Does nothing when no view has focus.
     */
    void hide_klava()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if(focus != null)
            imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


}
