package com.zalvalor.mobileapp.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.zalvalor.common.global.JBossInterface;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.activity.MainActivity;
import com.zalvalor.mobileapp.sqlite.PersonDAO;
import com.zalvalor.mobileapp.tcp.KitClient;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sticky service that keeps one KitClient connection for the master person and refreshes
 * subscription info every five minutes and after each incoming message.
 */
public class MsgNotifyService extends Service implements KitClient.messageRecieved{
    /** indicates how to behave if the service is killed */
    int mStartMode;
    /** interface for clients that bind */
    IBinder mBinder;
    /** indicates whether onRebind should be used */
    boolean mAllowRebind;

    private KitClient m_kit_client;
    private boolean m_kit_connected;
    private Timer m_timer;
    private TimerTask m_timer_task;
    private PersonDAO m_person_dao;

    /** Called when the service is being created. */
    @Override
    public void onCreate() {
        // START_STICKY is returned from onStartCommand, so the system recreates the service after
        // killing it.
        mStartMode = START_STICKY;
        mBinder = null;
        mAllowRebind = false;

        m_timer = new Timer();
        // The master is read each time the task runs, not once at creation, so switching accounts
        // is picked up. Nothing is fetched while there is no master.
        m_timer_task = new TimerTask() {
            @Override
            public void run() {
                PersonDAO.PersonInfo master = m_person_dao.getMaster();
                if(master != null){
                    JBossInterface.getSubscribeInfo(MsgNotifyService.this, master);
                }
            }
        };

        // The DAO can be created after the task because the task only runs once setTimerTask
        // schedules it from onStartCommand.
        m_person_dao = new PersonDAO(this);
        m_kit_connected = false;
    }

    /** The service is starting, due to a call to startService() */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setTimerTask();
        connect2Kit();
        return mStartMode;
    }

    /** A client is binding to the service with bindService() */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** Called when all clients have unbound with unbindService() */
    @Override
    public boolean onUnbind(Intent intent) {
        return mAllowRebind;
    }

    /** Called when a client is binding to the service with bindService()*/
    @Override
    public void onRebind(Intent intent) {
    }

    /** Called when The service is no longer used and is being destroyed */
    @Override
    public void onDestroy() {
        m_timer.cancel();
        if(m_kit_client != null) m_kit_client.closeConnection();
    }

    /**
     * Synchronized because every start command calls this. An existing client is kept when it
     * already belongs to the master. It is closed when there is no master or the user has changed.
     */
    private synchronized void connect2Kit(){
        final PersonDAO.PersonInfo master = m_person_dao.getMaster();
        if(m_kit_client != null){
            if(master == null){
                m_kit_client.closeConnection();
                return;
            }

            if(master.m_user_id == m_kit_client.getUserID()){
                return;
            }

            m_kit_client.closeConnection();
        }

        // The connection runs on its own thread. The client is made here, so the next start
        // command finds it. m_kit_client is set back to null once KitClient.connect2Kit returns,
        // unless a newer client has taken its place.
        final KitClient kit_client = master == null ? null : new KitClient(MsgNotifyService.this, master.m_user_id);
        m_kit_client = kit_client;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(master != null) {
                    kit_client.connect2Kit();
                    synchronized (MsgNotifyService.this) {
                        if(m_kit_client == kit_client) m_kit_client = null;
                    }
                }

            }
        }).start();
    }

    /**
     * A TimerTask can be scheduled only once. Later start commands throw IllegalStateException,
     * which is ignored so the first schedule keeps running.
     */
    private void setTimerTask(){
        try{
            // 300 * 1000 ms = 5 minutes, used for both the first delay and the period.
            m_timer.schedule(m_timer_task, 300 * 1000, 300 * 1000);
        }catch (IllegalStateException e){
            //task is already scheduled
        }

    }

    private void popNotification(int id, String title, String content){
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setAutoCancel(true)
                ;

        Intent resultIntent = new Intent(this, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // Every notification uses request code 0 with FLAG_UPDATE_CURRENT, so they share one
        // PendingIntent that is updated in place.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(id, mBuilder.build());
    }

    @Override
    public void msgRecieved(String content) {
        Random rand = new Random(System.currentTimeMillis());
        // Keeps the id to at most four digits. Drawing an id already shown replaces that
        // notification instead of adding one.
        int id = Math.abs(rand.nextInt()) % 10000;
        popNotification(id, "\ufffd\ufffd\u03e2\ufffd\ufffd\ufffd\ufffd", content);

        PersonDAO.PersonInfo master = m_person_dao.getMaster();
        if(master != null){
            JBossInterface.getSubscribeInfo(MsgNotifyService.this, master);
        }
    }
}
