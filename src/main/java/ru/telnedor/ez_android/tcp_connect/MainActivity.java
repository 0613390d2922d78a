/*
 * Runs a TCP client screen: the user enters an address and port, and Connect_TCP connects, reads
 * one chunk from the server, replies and closes, over and over on a worker thread. Two Handlers
 * created on the main thread show the status text and an accumulated message log. The task and the
 * handlers share static fields such as status_SERVER, flag_progress, mServerMessage, buff and
 * message_Log, and the task writes these before posting the empty message that displays them.
 * Language, start mode and the last address are kept in the activity's private preferences. A
 * chain of managed dialogs decides at launch whether to stay on this screen or hand over to
 * ServerActivity.
 */
package ru.telnedor.ez_android.tcp_connect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

//EZ Android TCP Client app
public class MainActivity extends AppCompatActivity {
    /**
     * Reassigned by every preference helper below; each call fetches the activity's preferences
     * again, so the field carries no state between calls.
     */
    SharedPreferences sPref;
    Button btn_stop,send_bt,con_bt;
    static EditText IP_adr,port,send_txt;
    final String saved_config="config_save";
    static TextView status,ress,logtxt,log_clear;
    static ProgressBar progressBar;
    Connect_TCP connectTCP;
    static Socket socket;
    /**
     * Takes at most 1024 chars per read in the task; size keeps the count from the latest read,
     * which is -1 at end of stream.
     */
    char[] buff = new char[1024];
    int size;
    static String tag = "TAG";
    /**
     * Default target, overwritten from the address field on each Connect press.
     */
    static String SERVER_IP = "172.18.42.192";
    /**
     * Status text written by the task and by onCancelled, then shown by handlstatus on the main
     * thread.
     */
    static String status_SERVER = "";
    /**
     * Log shown in the receive field with the newest entry first; server lines and user-sent
     * client lines are both prepended to it.
     */
    static String message_Log = "";
    static int SERVER_PORT = 8005;
    private BufferedReader mBufferIn;
    /**
     * Set by the Send button and cleared by close_socket; while it is true the task skips its
     * automatic reply and send_m adds the text to the log.
     */
    static boolean flag_send=false;
    /**
     * Derived in read_lang as the negation of the stored lang_RU flag; every text choice in the
     * activity branches on it.
     */
    static boolean lang_EN=false;
    static String mes;
    /**
     * True only between a successful connect and close_socket or a failed read; it gates the
     * receive step of each pass.
     */
    static Boolean status_socket=false;
    static boolean flag_execute=false;
    static boolean flag_recieve=false;
    /**
     * Tells handlstatus whether to show the progress bar; true while a connect attempt is pending.
     */
    static boolean flag_progress=true;
    InterstitialAd mInterstitialAd;
    /**
     * Holds the server/client choice from the startup dialog until the answer to the remember
     * dialog is handled.
     */
    static boolean flag_config_server=true;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        btn_stop=(Button)findViewById(R.id.btn_stop);
        send_bt=(Button)findViewById(R.id.send_bt);
        ress=(TextView)findViewById(R.id.recieve_txt);
        log_clear=(TextView)findViewById(R.id.log_clear);
        logtxt=(TextView)findViewById(R.id.log_txt);
        status=(TextView)findViewById(R.id.status_txt);
        send_txt=(EditText)findViewById(R.id.send_tt);
        IP_adr=(EditText)findViewById(R.id.IP_adr);
        port=(EditText)findViewById(R.id.PORT_adr);
        con_bt=(Button)findViewById(R.id.btn_conect);
        progressBar=(ProgressBar)findViewById(R.id.progressBar);

        send_bt.setOnClickListener(btn_send);
        con_bt.setOnClickListener(connect);
        btn_stop.setOnClickListener(stop_);
        log_clear.setOnClickListener(clear);

         // st_srv is true only when this screen was opened with that extra; it suppresses both the
         // startup dialog and the automatic jump to the server screen.
         Intent intent = getIntent();
        boolean from_server=intent.getBooleanExtra("st_srv",false);
        Log.d(tag,"intent "+from_server);

        read_lang();

        // read_config_bool defaults to true, so on a fresh install show_dialog reads as set and
        // dialog 1 asks for the start mode. Once that question is switched off, config_server
        // decides whether this activity finishes and opens ServerActivity at once.
        if (read_config_bool("show_dialog")&&!intent.getBooleanExtra("st_srv",false)) {
            showDialog(1);
            Log.d(tag,"read config: "+read_config_bool("show_dialog"));
        }else {
            if (read_config_bool("config_server")&&!intent.getBooleanExtra("st_srv",false)){
                finish();
                start_server();
            }
        }

        if (read_config_str("IP_adr")!=""){IP_adr.setText(read_config_str("IP_adr"));}
        // A saved port of 0 counts as none, so the port field keeps its layout value.
        if (read_config_int("port")!=0){port.setText(Integer.toString(read_config_int("port")));}


        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        // The interstitial loaded here is the one onBackPressed shows when it is ready.
        mInterstitialAd = new InterstitialAd(this);

        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        requestNewInterstitial();
    }


    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }


    void show_mess_up(String mess){
       Toast.makeText(this,mess,Toast.LENGTH_SHORT).show();
            }

    private View.OnClickListener clear = new View.OnClickListener() {      //очистка лога
        public void onClick(View v) {
            // Bright red after clearing; the receive handler turns the label dark red again when
            // new text is logged.
            log_clear.setTextColor(Color.rgb(255,0,0));
            message_Log="";
            ress.setText("");

        }
    };

    private View.OnClickListener stop_ = new View.OnClickListener() {      //STOP
        public void onClick(View v) {
            hide_klava();
            // mRun is cleared first so the loop starts no new pass. Closing the socket then makes
            // a blocked connect or read in the task throw. cancel(true) marks the task cancelled,
            // so a SocketException during connect returns at once and onCancelled reports the
            // closed connection.
            if(mRun){
                mRun=false;
                close_socket();

                Log.d(tag,"chanel ASYNCTASK: "+connectTCP.isCancelled());
                connectTCP.cancel(true);
                Log.d(tag,"chanel ASYNCTASK: "+connectTCP.isCancelled());
            }
            }
    };

    void read_lang(){
        // A missing lang_RU reads as true, so a fresh install starts in Russian; English is used
        // only after the language dialog has stored false.
        if (!(read_config_bool("lang_RU"))){
            lang_EN=true;
        }else{
            lang_EN=false;}
        Log.d(tag,"lang_RU config: "+read_config_bool("lang_RU"));

        // Only the labels set here switch language; status texts, menu and dialogs read lang_EN
        // when they are built.
        if (lang_EN==true) {
            status.setText("STATUS SOCKET");
            con_bt.setText("CONNECT");
            btn_stop.setText("STOP");
            send_bt.setText("SEND");
            send_txt.setHint("Message for Server");
            logtxt.setText("Log message");
            log_clear.setText("Log clear");

        }else {
            status.setText("Статус соединения");
            con_bt.setText("Соединить");
            btn_stop.setText("Стоп");
            send_bt.setText("Отправить");
            send_txt.setHint("Сообщения для сервера");
            logtxt.setText("Лог сообщений");
            log_clear.setText("Очистить лог");

        }
    }

    private View.OnClickListener connect = new View.OnClickListener() {
        public void onClick(View v) {
    hide_klava();

        // Presses are ignored while a task loop is running.
        if(!mRun) {
          try{
            SERVER_IP = IP_adr.getText().toString();
            // An empty or non-numeric port throws NumberFormatException here, and the catch below
            // turns it into the same "not set" toast.
            SERVER_PORT = Integer.parseInt(port.getText().toString());
            if (check_setIP()){
                // The address and port are saved before the task starts, so the next launch
                // refills the fields even when the connection fails.
                saved_config("IP_adr", SERVER_IP);
                saved_config("port", SERVER_PORT);
            connectTCP = new Connect_TCP(SERVER_IP, SERVER_PORT);
            connectTCP.execute();}
            else {
                Log.d(tag, "SERVER_IP Fail!"+check_setIP());
                if (lang_EN==true) {
                    show_mess_up("IP address or PORT not set");}else {
                    show_mess_up("Не установлен IP, PORT");
                }
            }
        }catch (Exception p){
            Log.d(tag, "Не установлен IP, PORT");
            if (lang_EN==true) {
                show_mess_up("IP address or PORT not set");}else {
                show_mess_up("Не установлен IP, PORT");
            }
        }
        }
        }
    };

    /**
     * Holds one target address. A new instance is built for each Connect press because an
     * AsyncTask can be executed only once.
     */
    class Connect_TCP extends AsyncTask<Void, Void, Void> {
        String dstAddress;
        int dstPort;

        Connect_TCP(String addr, int port) {
            dstAddress = addr;
            dstPort = port;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Both flags are raised on the worker thread, so mRun becomes true only once the task
            // has actually begun running.
            flag_execute=true;
            mRun=true;
            // Each pass of this loop opens a fresh connection with a 2000 ms timeout, does one
            // read, replies once and closes the socket, so the client keeps reconnecting until
            // mRun is cleared by STOP, the start-server menu item, exit, a language change or an
            // address that can't be built.
            while (mRun) {
                if (lang_EN==true) {
                    status_SERVER = "connect..";}else {
                    status_SERVER = "подключаюсь..";
                }
                flag_progress=true;
                handlstatus.sendEmptyMessage(0);
                try {
                    // A port outside 0 to 65535 makes this constructor throw
                    // IllegalArgumentException, which only the last catch handles.
                    SocketAddress socketAddress = new InetSocketAddress(dstAddress, dstPort);
                    socket = new Socket();
                    socket.connect(socketAddress, 2000);
                    status_socket=true;
                    Log.d(tag,"Connect OK!");
                    if (lang_EN==true) {
                        status_SERVER = "Connection established";}else {
                        status_SERVER= "Соединение установлено";
                    }
                    flag_progress=false;
                }catch (SocketException e){
                    // A refused connection arrives here as a SocketException. status_socket stays
                    // false from the previous close_socket and the status keeps "connect..", so
                    // the loop retries at once unless the task was cancelled.
                    Log.d(tag,"Runtime: ");
                  if (isCancelled()) {
                      return null;
                  }
                }
                catch (UnknownHostException e) {
                    // UnknownHostException and SocketException are subclasses of IOException, so
                    // their branches must come before the IOException branch to be reached at all.
                    Log.d(tag,"UnknownHostException");
                    status_socket=false;
                    if (lang_EN==true) {
                        status_SERVER = "Unable to connect to the server.";
                    }else {
                        status_SERVER = "Невозможно подключиться к серверу.";
                    }
                } catch (IOException e) {
                    // Other I/O failures, such as the 2000 ms connect timeout, end here: a failure
                    // text is shown but flag_progress is still true from the start of the pass,
                    // and the loop retries.
                    Log.d(tag,"Connect FAIL!");
                    status_socket=false;
                    if (lang_EN==true) {
                status_SERVER= "Unable to connect to the server.";
            }else {
                status_SERVER= "Невозможно подключиться к серверу..";
            }
                } catch (Exception e) {
                    Log.d(tag,"Exception eex");
                    // An address that can't be built (a port above 65535) fails on every pass, so
                    // the loop ends here instead of spinning.
                    mRun=false;
                    flag_progress=false;
                    if (lang_EN==true) {
                        status_SERVER= "Unable to connect to the server.";
                    }else {
                        status_SERVER= "Невозможно подключиться к серверу.";
                    }
                }


                // Posts the outcome of this attempt, either the connected text without progress
                // bar or the failure text.
                handlstatus.sendEmptyMessage(0);
                //Прием сообщений от сервера
                if (status_socket) {
                    try {
                        // A new reader wraps the stream of each fresh socket; read blocks until
                        // the server sends data or closes, and returns -1 at end of stream.
                        mBufferIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        Log.d(tag,"wait read...");
                        size = mBufferIn.read(buff);
                        Log.d(tag, "данные приняты: " + size);
                        // Example: a server sending "hi" gives size 2 and mServerMessage grows by
                        // those two chars; with size -1 nothing is added.
                        for (int a = 0; a < size; a++) {
                            mServerMessage = mServerMessage + buff[a];
                        }
                        mes=mServerMessage;
                        // The handler on the main thread formats mServerMessage into the log and
                        // then empties it.
                        handler.sendEmptyMessage(0);
                    } catch (Exception e) {
                        Log.d(tag,"ERR recieve!");
                        status_socket=false;
                    }
                    // The automatic reply goes out only when the user has not pressed Send during
                    // this connection and the read did not report end of stream; it is written on
                    // this worker thread.
                    if (!flag_send&&size!=-1) {

                        mes = "message_recieved: " + mes;
                        send_m("message_OK");
                    }
                }
                // Closing after every pass also resets status_socket and flag_send for the next
                // connection.
                close_socket();

                Log.d(tag,"end mRun cycle");
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // Runs only when the loop ended without cancellation, for example after the
            // bad-address branch cleared mRun.
            flag_execute=false;
            Log.d(tag,"onPostExecute");
            super.onPostExecute(result);
        }

@Override
        protected void onCancelled() {
             // Called on the main thread instead of onPostExecute once cancel(true) was used; it
             // hides the progress bar and shows the closed status.
             super.onCancelled();
            flag_progress=false;
            if (lang_EN==true) {
                status_SERVER= "Connection closed";
            }else {
                status_SERVER= "Соединение закрыто";
            }
            handlstatus.sendEmptyMessage(0);
            Log.d(tag,"Cancel");

        }
    }

    /**
     * Created while the activity is constructed on the main thread, so its messages run there and
     * may touch views. Example: with "hi" received and an empty log, message_Log becomes "server:
     * hi\n"; a later "ok" makes it "server: ok\nserver: hi\n".
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
           mServerMessage="server: "+mServerMessage+"\n";
            message_Log=mServerMessage+message_Log;
            ress.setText(message_Log);
// Refills buff with spaces once its chars have been copied out.
for (int a=0;a<buff.length;a++) {
    buff[a]=' ';
}
            mServerMessage="";
            log_clear.setTextColor(Color.rgb(85,3,3));
            flag_recieve=false;

        }
    };

/**
 * Shows status_SERVER and toggles the progress bar from flag_progress; the task posts here after
 * changing either.
 */
Handler handlstatus = new Handler() {
    @Override
    public void handleMessage(Message msg) {
        status.setText(status_SERVER);
        if(flag_progress){progressBar.setVisibility(View.VISIBLE);}
    else {progressBar.setVisibility(View.GONE);}

    }
};

    /**
     * Called from its own thread for typed messages and from the receive task for the automatic
     * reply. Before any connection the socket is null, and the resulting exception is caught and
     * logged by the second handler.
     */
    void send_m(String mm){
        try {
            //пытаемся записать в массив байтов строку из параметра mm и отправить серверу.
            byte[] buf = mm.getBytes();
            // After close_socket the field still holds the closed socket, so this call throws a
            // SocketException, which the IOException catch handles.
            OutputStream sout = socket.getOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(sout);
            dataOutputStream.write(buf);
            Log.d(tag,"message_sended: "+mm);
            // Only user messages are logged; the entry reaches the screen the next time the
            // receive handler rewrites the log view.
            if (flag_send){String mes1="client: "+mm+"\n";
                message_Log=mes1+message_Log;
            }
        } catch (IOException e) {
            Log.d(tag,"message_not sended");
        }catch (Exception p){
            Log.d(tag,"Exception message_not sended");
        }
        hide_klava();
    }

    private View.OnClickListener btn_send=new View.OnClickListener() {
        public void onClick(View v) {
        mes = send_txt.getText().toString();
        // Raising flag_send before the thread starts keeps the task from also sending its
        // automatic reply on the current connection.
        flag_send = true;
        //Запускаем метод отправки сообщения, передаем в него значение введеное пользователем в поле ввода
        // The socket may not be written on the main thread, so the send runs on its own thread.
        final String mm = mes;
        new Thread(new Runnable() {
            public void run() {
                send_m(mm);
            }
        }).start();
    }
    };

    /**
     * Read by the Connect button to refuse a second task and by STOP to decide whether there is a
     * task to cancel.
     */
    private boolean mRun=false;
    /**
     * Text of the current read, filled by the task and emptied by the receive handler after
     * logging.
     */
    private String mServerMessage="";
    /**
     * With no socket created yet, only the flags are reset.
     */
    void close_socket(){
        if (socket != null) {
            try {
                socket.close();
                Log.d(tag,"socket close");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(tag,"socket close FAIL");
            }
        }
        status_socket=false;
        flag_send=false;
        Log.d(tag,"socket NULL");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (lang_EN==true) {
            // Item ids 1 to 7 are the values onOptionsItemSelected switches on; titles follow
            // lang_EN at the time the menu is built.
            menu.add(0, 1, 0, "Start Server");
            menu.add(0, 2, 1, "Start Client");
            menu.add(0, 3, 2, "Language");
            menu.add(1, 4, 3, "Configuration");
            menu.add(1, 5, 4, "Help");
            menu.add(1, 6, 5, "About App");
            menu.add(1, 7, 6, "Exit");
        }else{
        menu.add(0, 1, 0, "Запустить сервер");
        menu.add(0, 2, 1, "Запустить клиент");
        menu.add(0, 3, 2, "Язык");
        menu.add(1, 4, 3, "Конфигурация");
        menu.add(1, 5, 4, "Помощь");
        menu.add(1, 6, 5, "О приложении");
        menu.add(1, 7, 6, "Выход");}

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case 1: // Запустить сервер
                // Stops the client as STOP does, then closes this screen and opens ServerActivity.
                if (mRun) {
                    mRun = false;
                    close_socket();
                    connectTCP.cancel(true);
                }
                finish();

                    start_server();

                break;
            // This screen already is the client, so nothing happens.
            case 2: // Запустить клиент
                break;
            case 3: // Язык
                showDialog(6);

                break;
            case 4: // Конфигурация
                showDialog(5);
                break;

            case 5: // Помощь
                showDialog(7);
                break;

            case 6: // О программе
                showDialog(2);
                break;
            case 7: // Выход
                showDialog(4);
                break;
            default:
                break;
        }
        Log.d(tag, "menu ID " + id + "\nmenu title " + item.getTitle());
        return super.onOptionsItemSelected(item);
    }

    void saved_config(String tk, int fl){
        // Each overload writes one value to this activity's private preferences and commits it
        // synchronously before returning.
        sPref = MainActivity.this.getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(tk, fl);
        ed.commit();
    }
    void saved_config(String tk, boolean fl){
        sPref = MainActivity.this.getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(tk, fl);
        ed.commit();
    }
    void saved_config(String tk, String fl){
        sPref = MainActivity.this.getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(tk, fl);
        ed.commit();
    }
    String read_config_str(String fl){
        sPref =getPreferences(MODE_PRIVATE);
        // Returns an empty string for a key never stored.
        return sPref.getString(fl,"");

    }
    int read_config_int(String fl){
        sPref =getPreferences(MODE_PRIVATE);
        // Returns 0 when the port was never stored, which onCreate treats as no saved port.
        return sPref.getInt(fl,0);

    }
    boolean read_config_bool(String tk){
        sPref =getPreferences(MODE_PRIVATE);
        // Returns true for a missing key, so show_dialog, config_server and lang_RU all start as
        // true.
        return  sPref.getBoolean(tk,true);
    }

    boolean return_saved_config(){
        boolean bit_show=false;
        sPref =getPreferences(MODE_PRIVATE);
        // Reads an int under the key held in saved_config, defaulting to 0, and reports true only
        // when the stored value is 1.
        if (sPref.getInt(saved_config, 0)==1){
            bit_show=true;}
        return bit_show;
    }

@Override
    protected Dialog onCreateDialog(int id) {
        // With showDialog the activity builds each id once and then reuses it, so texts follow
        // lang_EN at first display; the language dialog restarts the activity, which rebuilds
        // them.
        Dialog ad = null;
    String tmp_lang1,tmp_lang2;

switch (id){
    case 1:                      //Окно опроса при старте приложения
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        if (lang_EN==true) {
            adb.setTitle("Configuration");}else {
            adb.setTitle("Конфигурация");
        }

        if (lang_EN==true) {
            tmp_lang1=getResources().getString(R.string.server_select_EN);
            tmp_lang2=getResources().getString(R.string.client_select_EN);
        }else {
            tmp_lang1=getResources().getString(R.string.server_select);
            tmp_lang2=getResources().getString(R.string.client_select);
        }


            adb.setNegativeButton(tmp_lang1, mode_ClickListener);
        adb.setPositiveButton(tmp_lang2, mode_ClickListener);
        ad= adb.create();
        break;

    case 2:                             //О приложении
        adb = new AlertDialog.Builder(this);
        // Dialogs 2 and 7 share one layout and differ only in the text put into tvTime.
        LinearLayout view=(LinearLayout)getLayoutInflater().inflate(R.layout.dialog, null);
        TextView txt = (TextView) view.findViewById(R.id.tvTime);

        if (lang_EN==false) {
            txt.setText(R.string.save_data1);
        }else {
            txt.setText(R.string.save_data1_EN);
        }


        adb.setView(view);
        ad = adb.create();
        break;

    case 3:                      //сохранение конфигурации сервер/клиент
        adb = new AlertDialog.Builder(this);
        if (lang_EN==true) {
            adb.setTitle(R.string.select_conf_EN);}else {
            adb.setTitle(R.string.select_conf);}

        if (lang_EN==true) {
            tmp_lang1=getResources().getString(R.string.select_no_EN);
            tmp_lang2=getResources().getString(R.string.select_yes_EN);
        }else {
            tmp_lang1=getResources().getString(R.string.select_no);
            tmp_lang2=getResources().getString(R.string.select_yes);
        }

        // The positive answer stores show_dialog false, so the start question is not asked on
        // later launches.
        adb.setNegativeButton(tmp_lang1, save_mode_ClickListener);
        adb.setPositiveButton(tmp_lang2, save_mode_ClickListener);
        ad= adb.create();
        break;

case 4:                      //выход из программы
    adb = new AlertDialog.Builder(this);
    if (lang_EN==true) {
        adb.setTitle(R.string.exit_app_EN);}else {
        adb.setTitle(R.string.exit_app);}

    if (lang_EN==true) {
        tmp_lang1=getResources().getString(R.string.select_no_EN);
        tmp_lang2=getResources().getString(R.string.select_yes_EN);
    }else {
        tmp_lang1=getResources().getString(R.string.select_no);
        tmp_lang2=getResources().getString(R.string.select_yes);
    }
    adb.setNegativeButton(tmp_lang1, exit_ClickListener);
    adb.setPositiveButton(tmp_lang2, exit_ClickListener);
    ad= adb.create();
    break;

    case 5:                      //Конфигурация при старте приложения
        adb = new AlertDialog.Builder(this);
        if (lang_EN==false) {
            adb.setTitle("При старте приложения запускать:");
            // Saves the start mode for the next launch only; no screen is switched now.
            adb.setNegativeButton("Сервер", start_ClickListener);
            adb.setPositiveButton("Клиент", start_ClickListener);}else{
            adb.setTitle("When the application starts, run:");
            adb.setNegativeButton("Server", start_ClickListener);
            adb.setPositiveButton("Client", start_ClickListener);
        }
        ad= adb.create();
        break;

    case 6:                      //Язык
        adb = new AlertDialog.Builder(this);
        if (lang_EN==false) {
            adb.setTitle("Язык:");}else {
            adb.setTitle("Language:");}
        adb.setNegativeButton("Русский", lang_ClickListener);
        adb.setPositiveButton("English", lang_ClickListener);
        ad= adb.create();
        break;

        case 7:                             //Помощь
            adb = new AlertDialog.Builder(this);
            LinearLayout vv = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog, null);
            TextView tx = (TextView) vv.findViewById(R.id.tvTime);

            if (lang_EN == false) {
                tx.setText(R.string.help_);
            } else {
                tx.setText(R.string.help_EN);
            }
            adb.setView(vv);

            ad = adb.create();
            break;

    default:
        // Ids not handled above go to the base class.
        ad = super.onCreateDialog(id);


}
        return ad;
    }

    //Язык
    DialogInterface.OnClickListener lang_ClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_NEGATIVE:
                    saved_config("lang_RU", true);
                    break;
                case Dialog.BUTTON_POSITIVE:
                    saved_config("lang_RU", false);
                    break;}
                // The activity restarts after saving so labels, menu and dialogs are rebuilt in
                // the new language.
                on_restart();

        }};





        //выбор сервер/клиент при старте приложения
        DialogInterface.OnClickListener mode_ClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_NEGATIVE:
                    Log.d(tag,"BUTTON_SERVER");
                    // Negative means server and positive means client. The choice is kept in
                    // flag_config_server for save_mode_ClickListener, which runs after dialog 3
                    // asks whether to remember it.
                    flag_config_server=true;
                    saved_config("config_server", true);
                    showDialog(3);
                    break;
                case Dialog.BUTTON_POSITIVE:
                    Log.d(tag,"BUTTON_CLIENT");
                    flag_config_server=false;
                    saved_config("config_server", false);
                    showDialog(3);
                    break;}
        }
    };

    //Конфигурация при старте приложения
    DialogInterface.OnClickListener start_ClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_NEGATIVE:
                    saved_config("config_server", true);
                    break;
                case Dialog.BUTTON_POSITIVE:
                    saved_config("config_server", false);
                    break;}
            // Choosing a mode here also turns off the startup question.
            saved_config("show_dialog", false);}
    };

    //нажатие кнопки конфигурации после старта
    DialogInterface.OnClickListener save_mode_ClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    Log.d(tag,"BUTTON_YES");
                    saved_config("show_dialog", false);
                    break;
                case Dialog.BUTTON_NEGATIVE:
                    saved_config("show_dialog", true);
                    Log.d(tag,"BUTTON_NO");
                    break;}
            // Only the server choice leaves this screen, and this activity is not finished here.
            if (flag_config_server) {start_server();}
        }
    };


    //выход из программы
    DialogInterface.OnClickListener exit_ClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    Log.d(tag,"BUTTON_YES");
                    // The client loop is stopped as by STOP, so it does not go on after the exit.
                    stop_.onClick(btn_stop);
                    finish();
                    break;
                case Dialog.BUTTON_NEGATIVE:
                    Log.d(tag,"BUTTON_NO");
                    break;}
            }
    };



void start_server(){
    // Opens ServerActivity without the st_srv extra; callers that want to leave this screen call
    // finish themselves.
    Intent intent_ = new Intent(this,ServerActivity.class);
    startActivity(intent_);

}
void on_restart(){
    // The new instance also gets no st_srv extra, so with show_dialog false and config_server true
    // it finishes and opens the server screen.
    Intent intent_ = new Intent(this,MainActivity.class);
    // The running client loop is stopped as by STOP, so the restarted screen can connect again.
    stop_.onClick(btn_stop);
         finish();
    startActivity(intent_);}


boolean check_setIP(){
    return true;
}

void hide_klava(){
    InputMethodManager  imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    View focus = getCurrentFocus();
    // Without a focused view there is no window token, so the keyboard is left as it is.
    if (focus != null) {
        imm.hideSoftInputFromWindow(focus.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
    }

}

@Override
    public void onBackPressed() {
        // Back never closes the screen directly: the interstitial is shown if it has loaded, and
        // dialog 4 asks for confirmation.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
     showDialog(4);
    }

@Override
    protected void onStop() {
        super.onStop();
    }
}
