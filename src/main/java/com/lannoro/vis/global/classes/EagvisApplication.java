/*
 * Sets up the process-wide application object: on creation it stores itself in a static field,
 * installs the crash handler, and starts a background thread that checks for updates. That thread
 * reads the package's version and label and sends them as query parameters to the update server.
 * It then parses the JSON reply, and when the reply carries a non-empty "http" link it posts a
 * notification whose tap starts a service with that link and label. Both the toast helper and the
 * update thread reach the application through the static accessor, so onCreate must have run
 * before either is used.
 */
package com.lannoro.vis.global.classes;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannoro.vis.eagvisentertainment.R;
import com.lannoro.vis.global.crash.CrashHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 应用入口：注册异常处理并在后台检查更新。
 */
public class EagvisApplication extends Application{

    /**
     * Assigned in onCreate and null before that, so getInstance and everything built on it, such
     * as showToast, work only after the application has been created.
     */
    private static EagvisApplication instance;
    /**
     * Base query URL; the update thread uses it unless the system property eagvis.updateUrl is
     * set, and appends "APPNAME=..." directly, so the base must end with "?" or "&".
     */
    static String updateUrl="https://update.example/eagvis2/index.php?";

    private Map<String, String> values = new HashMap<>();
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    public static EagvisApplication getInstance(){
        return instance;
    }

    /**
     * Request code 1 with FLAG_UPDATE_CURRENT means a later call reuses the same PendingIntent and
     * replaces its extras, so the notification always carries the latest update data.
     */
    private PendingIntent buildUpdateIntent(JSONObject jData){
            Intent it=new Intent();
            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            it.setAction("com.lannoro.vis.services.applicationservice");
            it.addCategory(Intent.CATEGORY_DEFAULT);
            // The service receives the whole JSON object, with UPDATE_URL and APPLABEL_NAME, as
            // one string extra.
            it.putExtra("UPDATE_JSONSTRING",jData.toString());
            Log.i("newClient","传值："+jData.toString());
            return PendingIntent.getService(EagvisApplication.getInstance(),1,it,PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * @Method_Name:showToast
     * @Description:定制有图标的Toast
     * @param:String
     * @return: void
     */
    public static void showToast(String str , final int toastDuration){
        Context context=getInstance().getApplicationContext();
        LinearLayout ll=new LinearLayout(context);
        TextView text=new TextView(context);
        text.setText(str);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
        text.setGravity(Gravity.CENTER_VERTICAL);
        // The text row is fixed at 32dp high to match the 32dp icon.
        text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dpToPx(context,32))) ;
        ImageView img=new ImageView(context);
        img.setImageResource(R.mipmap.ic_launcher);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dpToPx(context,32),dpToPx(context,32));
        img.setLayoutParams(lp);
        ll.addView(text);
        // Index 0 puts the icon before the text, even though the text was added first.
        ll.addView(img, 0);
        ll.setPadding(dpToPx(context,4),dpToPx(context,2),dpToPx(context,10),dpToPx(context,2));

        ShapeDrawable sp=new ShapeDrawable();
        sp.setShape(new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                paint.setAntiAlias(true);
                paint.setDither(true);
                paint.setColor(Color.parseColor("#778899"));
                RectF rec=new RectF();
                // The size is read at draw time, so the rounded background matches whatever width
                // the text gives the layout; its height is drawn 2dp taller than the layout.
                rec.set(0,0, ll.getWidth(), ll.getHeight()+dpToPx(context,2));
                canvas.drawRoundRect(rec,dpToPx(context,2), dpToPx(context,2), paint);
            }
        });
        // setBackground exists only from API 16, so on older devices the toast has no rounded
        // background.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
            ll.setBackground(sp);
        }

        Toast toast=new Toast(context);
        toast.setDuration(toastDuration);
        toast.setView(ll);
        toast.show();
    }
    /**
     * The 0.5 makes the cast round to the nearest pixel, e.g. density 1.5 and 32dp gives 48.5,
     * which becomes 48, and 3dp gives 5.
     */
    private static int dpToPx(Context c,float dip) {
        return (int) (c.getResources().getDisplayMetrics().density * dip + 0.5F);
    }
    /**
     * @Method_Name:checkUpdate
     * @Description:软件更新
     * @param:
     * @return: void
     */
    private void checkUpdate(){
        // The network request runs on its own thread, off the main thread.
        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                String appName,appLabel,appVersionCode,appVersionName;
                try{
                    PackageManager pm=EagvisApplication.getInstance().getPackageManager();
                    PackageInfo pi=pm.getPackageInfo(EagvisApplication.getInstance().getPackageName(),0);
                    appVersionCode=Integer.toString(pi.versionCode);
                    appVersionName=pi.versionName;
                    appLabel=getResources().getString(pi.applicationInfo.labelRes);
                    Log.i("newClient","versionName："+pi.versionName);
                    Log.i("newClient","versionCode："+pi.versionCode);
                    Log.i("newClient","应用名字："+pi.applicationInfo.processName);
                    Log.i("newClient","应用显示名字："+appLabel);
                    // 进程名的最后一段作为上报的应用名
                    String[] processNameParts=pi.applicationInfo.processName.split("\\.");
                    // For example "a.b.app" gives "app"; a process name without dots is sent
                    // whole.
                    appName=processNameParts[processNameParts.length-1];
                }catch (PackageManager.NameNotFoundException e) {
                    Log.i("newClient","应用信息异常："+e);
                    return;
                }catch (Exception e){
                    Log.i("newClient","应用信息异常："+e);
                    return;
                }
                try {
                    // versionName can be null when the package declares none; in that case both
                    // values are replaced with the defaults.
                    if ((appVersionCode==null)||(appVersionName==null)){
                        appVersionCode="0";
                        appVersionName="0.0.1";
                    }
                    URL url=new URL(System.getProperty("eagvis.updateUrl",updateUrl)+"APPNAME="+appName+"&VERSIONCODE="+appVersionCode+"&VERSIONNAME="+appVersionName);
                    URLConnection connection = url.openConnection();
                    connection.setDoInput(true);
                    // Both timeouts are 8 seconds; a timeout throws and is only logged by the
                    // catch below.
                    connection.setReadTimeout(8000);
                    connection.setConnectTimeout(8000);
                    InputStream in = connection.getInputStream();
                    StringBuffer response = new StringBuffer();
                    String line;

                    // Closing the reader also closes the stream. Lines are joined without
                    // separators, which is harmless for a JSON body.
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                    }

                    JSONObject reply=new JSONObject(response.toString());
                    // getString throws when "http" or "info" is missing, so the reply must contain
                    // both; an empty or blank link means no update is offered.
                    String updateLink = reply.getString("http").trim();
                    Log.i("newClient","远程版本："+reply.getString("info"));
                    Log.i("newClient","升级链接："+reply.getString("http"));
                    if (updateLink.length()>0){
                        JSONObject jData=new JSONObject();
                        jData.put("UPDATE_URL",updateLink);
                        jData.put("APPLABEL_NAME",appLabel);
                        NotificationManager notificationManager = (NotificationManager) EagvisApplication.getInstance().
                                getSystemService(Context.NOTIFICATION_SERVICE);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(EagvisApplication.getInstance());
                        builder.setContentTitle("更新 Eagvis ...").setContentText(appLabel+"有新版本可下载！").
                                setContentIntent(EagvisApplication.getInstance().buildUpdateIntent(jData)).
                                setTicker("更新 Eagvis 应用").setWhen(System.currentTimeMillis()).
                                setDefaults(0).setOngoing(true).setAutoCancel(false).setNumber(2).
                                setSmallIcon(R.mipmap.update_notice);
                        Notification notification = builder.build();
                        notification.flags=Notification.FLAG_AUTO_CANCEL;
                        // The fixed id means a later check replaces this notification rather than
                        // adding a second one.
                        notificationManager.notify(2017,notification);
                    }
                }catch (Exception e){
                    Log.i("newClient","异常："+e);
                }
            }
        };
        // Each call starts a new thread that nothing waits for, so onCreate returns without
        // waiting for the check.
        new Thread(runnable).start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must come before the other two steps, since the update thread reads the instance
        // through getInstance.
        instance = this;
        CrashHandler.getInstance(this);
        //自动更新
        checkUpdate();
    }

}
