/*
 * Runs a per-app VPN as a foreground service. A start reads the saved route mode, marks the
 * service enabled, registers a callback for non-VPN internet networks and starts a five-second
 * poll on the main thread. Network events and the poll call schedule, which runs maintain on one
 * worker thread, one pass at a time, gated by nextAttempt. Each maintain pass picks the physical
 * network, builds the TUN and engine bound to it, and probes health through the VPN network; on
 * failure it backs off and may rotate routes. The public static volatile fields hold state,
 * message and metrics for other threads to read, and stopRequested and onDestroy queue teardown on
 * the worker.
 */
package app.dordebex.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class TunnelService extends VpnService {
  /**
   * status() writes state and message only while enabled and not stopping, then calls
   * Management.tick.
   */
  public static volatile String state = "idle";
  public static volatile String message = "Не подключено";
  public static volatile String ip = "";
  public static volatile boolean enabled = false;
  public static volatile boolean currentRelay = false;
  /**
   * -1 means no current measurement; down and up hold the server's speed values divided by one
   * million.
   */
  public static volatile long ping = -1;
  public static volatile double down = -1;
  public static volatile double up = -1;
  private ParcelFileDescriptor tun;
  private EngineClient core;
  private ConnectivityManager cm;
  /**
   * Holds the in-flight probe so wake() and stopRequested() can close it from another thread while
   * the worker waits on it.
   */
  private volatile TunnelProbe activeProbe;
  /**
   * When set, failures never rotate routes; it is set for any mode other than "auto" or by a "pin"
   * intent.
   */
  private volatile boolean routeLocked = false;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * With the single-thread executor, this keeps at most one maintain pass queued or running.
   */
  private final AtomicBoolean checking = new AtomicBoolean();
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Last physical network seen by capability callbacks, used only to filter repeated events;
   * engineNetwork is the one the running engine was started on.
   */
  private Network observedNetwork;
  private Network engineNetwork;
  private boolean registered = false;
  private boolean engine = false;
  private volatile boolean stopping = false;
  /**
   * failures counts consecutive failed passes since the last success, network change or route
   * switch; routeIndex picks the route passed to ProfileStore.config.
   */
  private int failures = 0, routeIndex = 0;
  private boolean connectedBefore = false;
  /**
   * lastSwitch starts at -15000, so before any switch the elapsed time given to
   * RoutePolicy.shouldSwitch is current uptime plus 15000 ms.
   */
  private long nextAttempt = 0, lastMetrics = 0, lastSwitch = -15000;
  private final AtomicBoolean metricsBusy = new AtomicBoolean();
  /**
   * Runs on the main thread. If the physical network no longer matches the engine's, it clears
   * ping, reports waiting or reconnecting and closes any in-flight probe, then forces an immediate
   * pass.
   */
  private void wake(){handler.post(() -> {if(!enabled||stopping)return;Network next=physical();if(!Objects.equals(next,engineNetwork)){ping=-1;status(next==null?"waiting":"reconnecting",next==null?"Нет сети. Жду интернет автоматически.":"Сеть изменилась. Восстанавливаю соединение…");TunnelProbe active=activeProbe;if(active!=null)active.close();}nextAttempt=0;schedule(true);});}
  /**
   * Considers only networks with NOT_VPN and INTERNET. A validated Wi-Fi network returns at once;
   * otherwise the last validated one wins, then the last match of any kind. Example: validated
   * cellular plus unvalidated Wi-Fi gives cellular. Returns null if none match or cm is unset.
   */
  private Network physical(){if(cm==null)return null;Network fallback=null,validated=null;for(Network n:cm.getAllNetworks()){NetworkCapabilities c=cm.getNetworkCapabilities(n);if(c==null||!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)||!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))continue;fallback=n;if(c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)){if(c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))return n;validated=n;}}return validated!=null?validated:fallback;}
  /**
   * Unforced calls wait for nextAttempt. The compare-and-set drops calls while a pass is pending,
   * and the finally block clears the flag even if maintain throws.
   */
  private void schedule(boolean force){if(!enabled||stopping)return;long now=SystemClock.elapsedRealtime();if(!force&&now<nextAttempt)return;if(!checking.compareAndSet(false,true))return;worker.execute(()->{try{maintain();}finally{checking.set(false);}});}
  /**
   * Capability changes fire often, so they wake only when physical() gives a different result.
   * That check runs on the main thread, the only place observedNetwork is touched; available and
   * lost events always wake.
   */
  private final ConnectivityManager.NetworkCallback callback=new ConnectivityManager.NetworkCallback(){public void onAvailable(Network n){wake();}public void onLost(Network n){wake();}public void onCapabilitiesChanged(Network n,NetworkCapabilities c){handler.post(()->{Network next=physical();if(!Objects.equals(next,observedNetwork)){observedNetwork=next;wake();}});}};
  private void status(String s,String m){if(!enabled||stopping)return;state=s;message=m;Management.tick(this);}
  /**
   * promote runs first, so every start command, stop included, posts the foreground notification.
   */
  public int onStartCommand(Intent intent,int flags,int id){
    promote();
    if(intent!=null&&"stop".equals(intent.getAction())){stopRequested();return START_NOT_STICKY;}
    if(intent!=null&&"pin".equals(intent.getAction())&&enabled){routeLocked=true;return START_STICKY;}
    if(intent!=null&&"probe".equals(intent.getAction())&&enabled){nextAttempt=0;schedule(true);return START_STICKY;}
    // A start during teardown is refused, and a repeated start while already enabled changes
    // nothing.
    if(stopping)return START_NOT_STICKY;
    if(enabled)return START_STICKY;
    // A null intent is a system restart of this sticky service; it resumes only if the saved flag
    // says the VPN was left enabled.
    if(intent==null&&!getSharedPreferences("connection",MODE_PRIVATE).getBoolean("enabled",false)){stopSelf();return START_NOT_STICKY;}
    // currentRelay is true whenever routeIndex isn't 0. The enabled flag is saved so a later
    // null-intent restart can resume.
    SharedPreferences routes=getSharedPreferences("routes",MODE_PRIVATE);String mode=routes.getString("mode","auto");routeIndex=RoutePolicy.initial(mode);currentRelay=routeIndex!=0;routeLocked=!"auto".equals(mode);enabled=true;getSharedPreferences("connection",MODE_PRIVATE).edit().putBoolean("enabled",true).apply();
    state="connecting";message="Подключение…";Management.clear(this);
    cm=getSystemService(ConnectivityManager.class);
    // Registration failure is ignored; registered records success so onDestroy unregisters only
    // what was registered.
    try{cm.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(),callback);registered=true;}catch(Exception ignored){}
    // Removing any pending poll first keeps a single poll loop.
    handler.removeCallbacks(poll);handler.post(poll);
    return START_STICKY;
  }
  /**
   * Posts an ongoing low-importance notification under id 1. Tapping it opens MainActivity, and
   * its action sends the "stop" intent back to this service.
   */
  private void promote(){
    NotificationManager nm=getSystemService(NotificationManager.class);
    nm.createNotificationChannel(new NotificationChannel("vpn","VPN-подключение",NotificationManager.IMPORTANCE_LOW));
    PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE);
    PendingIntent stop=PendingIntent.getService(this,1,new Intent(this,TunnelService.class).setAction("stop"),PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b=new Notification.Builder(this,"vpn").setSmallIcon(R.drawable.icon)
      .setContentTitle("Secure connection Game включён")
      .setContentText("При потере сети подключение восстановится автоматически")
      .setContentIntent(open).setOngoing(true)
      .addAction(new Notification.Action.Builder(null,"Отключить",stop).build());
    startForeground(1,b.build());
  }

  /**
   * DNS for the engine is the physical network's first IPv4 server with ":53", otherwise the
   * default. An open TUN is reused, since only closeEngine clears it.
   */
  private void startEngine() throws Exception{
    Network active=physical();
    LinkProperties linkProperties=active==null?null:cm.getLinkProperties(active);
    String nativeDns="1.1.1.1:53";
    if(linkProperties!=null){for(InetAddress a:linkProperties.getDnsServers()) if(a instanceof Inet4Address){nativeDns=a.getHostAddress()+":53";break;}}
    if(tun==null){
      // Default routes for IPv4 and IPv6 send all traffic of the allowed apps into the tunnel.
      Builder tunBuilder=new Builder().setSession("Secure connection Game").setMtu(1400)
        .addAddress("10.17.0.2",30).addAddress("fd17:17::2",126)
        .addRoute("0.0.0.0",0).addRoute("::",0).addDnsServer("1.1.1.1").setMetered(false);
      // Selected packages that aren't installed are skipped and not counted. A second fixed
      // package, if installed, and this app are always added but don't count.
      int allowed=0;for(String packageName:AppSelection.selected(this)){try{tunBuilder.addAllowedApplication(packageName);allowed++;}catch(PackageManager.NameNotFoundException ignored){}}
      try{tunBuilder.addAllowedApplication("app.dordebex.networktest");}catch(PackageManager.NameNotFoundException ignored){}
      tunBuilder.addAllowedApplication(getPackageName());
      // A SecurityException makes maintain disable the service for good, the same path as missing
      // VPN permission.
      if(allowed==0)throw new SecurityException("No selected applications");
      tun=tunBuilder.establish();
      // establish() returns null when the app lacks VPN consent.
      if(tun==null)throw new SecurityException("VPN permission missing");
    }
    core=new EngineClient(this);
    // On a failed start the client is closed and dropped, so engine stays false and the next pass
    // retries; the TUN stays open.
    try{core.start(tun,ProfileStore.config(this,-1,routeIndex).toString(),nativeDns);}catch(Exception startError){core.close();core=null;throw startError;}
    engine=true;
  }
  private void maintain(){
    // stage names the step that failed, for the log and diagnostics.
    String stage="profile";Network active=null;
    try{
      if(!enabled||stopping)return;
      active=physical();
      // With no network the engine is left alone, metrics are cleared, and the next check comes in
      // 5 s.
      if(active==null){ping=-1;up=-1;down=-1;status("waiting","Нет сети. VPN включён и ждёт интернет.");nextAttempt=SystemClock.elapsedRealtime()+5000;return;}
      if(ProfileStore.load(this)==null)Enrollment.ensure(this);
      if(!enabled||stopping)return;
      // A network change under a running engine tears down both engine and TUN and resets the
      // counters, so backoff and route logic start fresh.
      if(engine&&!Objects.equals(active,engineNetwork)){status("reconnecting","Сеть изменилась. Восстанавливаю соединение автоматически…");closeEngine();failures=0;connectedBefore=false;ping=-1;up=-1;down=-1;}
      // Declares the physical network beneath the VPN before the engine starts and again once it
      // is running.
      setUnderlyingNetworks(new Network[]{active});
      // stopCore first releases any half-started client.
      if(!engine){stage="engine";stopCore();startEngine();engineNetwork=active;}
      if(!enabled||stopping)return;
      setUnderlyingNetworks(new Network[]{active});
      stage="probe";
      // Uses the first network with VPN transport. If none is visible yet, the IOException goes to
      // the general failure path and is retried.
      Network selectedTun=null;for(Network candidate:cm.getAllNetworks()){NetworkCapabilities capabilities=cm.getNetworkCapabilities(candidate);if(capabilities!=null&&capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)){selectedTun=candidate;break;}}
      if(selectedTun==null)throw new IOException("TUN not registered yet");
      // The finally block always closes and unpublishes the probe. The health URL can be
      // overridden by a system property.
      TunnelProbe probe=new TunnelProbe();activeProbe=probe;long latency;try{if(!enabled||stopping)return;latency=probe.check(selectedTun,System.getProperty("dordebex.health","https://203.0.113.16:8443/v2/health"));}finally{probe.close();activeProbe=null;}
      if(!enabled||stopping)return;
      // If the physical network changed during the probe, the result is dropped and a new pass
      // runs at once.
      if(!Objects.equals(active,physical())){nextAttempt=0;return;}
      // Success resets failures and records connectedBefore, which the route-switch decision
      // reads.
      ping=latency;failures=0;connectedBefore=true;Management.clear(this);status("connected","Подключено · "+RoutePolicy.label(routeIndex)+(ConnectionPolicy.slow(ping)?". Сеть отвечает медленно.":""));
      nextAttempt=SystemClock.elapsedRealtime()+ConnectionPolicy.healthyInterval(ping);
      // Speed is fetched at most once per 60 s, only when the ping isn't slow, on its own thread
      // guarded by metricsBusy. A missing "speed" object gives -1, and a slow ping clears both
      // values.
      if(!ConnectionPolicy.slow(ping)&&SystemClock.elapsedRealtime()-lastMetrics>60_000&&metricsBusy.compareAndSet(false,true)){lastMetrics=SystemClock.elapsedRealtime();new Thread(()->{try{JSONObject me=Management.request("/v2/me",Management.token(TunnelService.this),null);if(!enabled||stopping)return;JSONObject speed=me.optJSONObject("speed");down=speed==null?-1:speed.optDouble("downlink",-1)/1_000_000.0;up=speed==null?-1:speed.optDouble("uplink",-1)/1_000_000.0;}catch(Exception ignored){}finally{metricsBusy.set(false);}},"speed-metrics").start();}else if(ConnectionPolicy.slow(ping)){up=-1;down=-1;}
    }catch(SecurityException tunnelPermission){
      if(!enabled||stopping)return;
      // Saves enabled=false so a sticky restart won't resume, then tears everything down and stops
      // the service.
      Diagnostics.record(this,"tun",tunnelPermission);Management.error(this,"tun","permission");enabled=false;getSharedPreferences("connection",MODE_PRIVATE).edit().putBoolean("enabled",false).apply();state="error";message="Проверь разрешение VPN и выбранные приложения.";closeEngine();stopForeground(STOP_FOREGROUND_REMOVE);stopSelf();
    }catch(Throwable failure){
      if(!enabled||stopping)return;
      // Diagnostics and the server error report fire only on the second consecutive failure, not
      // on every later one.
      Log.w("ConnectionLifecycle","Failed stage="+stage,failure);ping=-1;up=-1;down=-1;failures++;if(failures==2){Diagnostics.record(this,stage,failure);Management.error(this,"connect","network");}
      if(physical()==null)status("waiting","Нет сети. Жду интернет автоматически.");else status("reconnecting","Жду ответ сети. VPN остаётся включён.");
      // On a network unchanged since this attempt began it backs off by the failure count;
      // otherwise it retries at once.
      nextAttempt=Objects.equals(active,physical())?SystemClock.elapsedRealtime()+ConnectionPolicy.retryDelay(failures):0;
      // When routes aren't locked and RoutePolicy agrees, it moves to the next route and resets
      // counters and the engine client, keeping the TUN. It replaces the backoff with a retry 1 s
      // later.
      if(!routeLocked&&RoutePolicy.shouldSwitch(physical()!=null,connectedBefore,failures,SystemClock.elapsedRealtime()-lastSwitch)){routeIndex=RoutePolicy.next(routeIndex);currentRelay=routeIndex!=0;lastSwitch=SystemClock.elapsedRealtime();failures=0;connectedBefore=false;stopCore();status("reconnecting","Проверяю "+RoutePolicy.label(routeIndex)+". VPN остаётся включён.");nextAttempt=SystemClock.elapsedRealtime()+1000;}
    }
  }
  /**
   * Leaves the TUN open; clearing engine makes the next pass call startEngine.
   */
  private void stopCore(){if(core!=null){core.close();core=null;}engine=false;}
  private void closeEngine(){
    Network retired=null;
    // The VPN network is found before the TUN closes, so the wait below can watch that exact
    // network. Otherwise the next probe, which takes the first VPN network, could pick the old
    // one.
    if(tun!=null&&cm!=null){for(Network candidate:cm.getAllNetworks()){NetworkCapabilities capabilities=cm.getNetworkCapabilities(candidate);if(capabilities!=null&&capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)){retired=candidate;break;}}}
    stopCore();
    if(tun!=null){try{tun.close();}catch(Exception ignored){}tun=null;}
    if(retired!=null){
      // Wait up to 4s for the old VPN network to disappear.
      long deadline=SystemClock.elapsedRealtime()+4000;
      while(cm.getNetworkCapabilities(retired)!=null&&SystemClock.elapsedRealtime()<deadline){
        // On interruption the flag is restored and the wait ends early.
        try{Thread.sleep(50);}catch(InterruptedException interruption){Thread.currentThread().interrupt();break;}
      }
      Log.i("ConnectionLifecycle","Previous Android network retired="+(cm.getNetworkCapabilities(retired)==null));
    }
  }
  private void stopRequested(){
    // Runs once. Flags are set first so running passes and status() calls bail out, and any
    // in-flight probe is closed.
    if(stopping)return;stopping=true;enabled=false;state="disconnecting";message="Отключение…";ping=-1;up=-1;down=-1;TunnelProbe active=activeProbe;if(active!=null)active.close();
    getSharedPreferences("connection",MODE_PRIVATE).edit().putBoolean("enabled",false).apply();
    // Teardown is queued on the single worker, so it runs after any current maintain pass.
    handler.removeCallbacks(poll);worker.execute(()->{closeEngine();message="Не подключено";state="idle";Management.tick(this);stopForeground(STOP_FOREGROUND_REMOVE);stopSelf();});
  }
  /**
   * A revoked VPN is handled like a user stop.
   */
  public void onRevoke(){stopRequested();}
  public void onDestroy(){
    stopping=true;enabled=false;handler.removeCallbacks(poll);
    if(registered){try{cm.unregisterNetworkCallback(callback);}catch(Exception ignored){}}
    // shutdown still runs tasks already queued, so closeEngine runs after any pending pass.
    worker.execute(this::closeEngine);worker.shutdown();super.onDestroy();
  }
  /**
   * Re-posts itself every 5 s until disabled or stopping. Its unforced schedule respects
   * nextAttempt.
   */
  private final Runnable poll=new Runnable(){public void run(){if(!enabled||stopping)return;schedule(false);Management.tick(TunnelService.this);handler.postDelayed(this,5000);}};
}
