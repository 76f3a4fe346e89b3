/*
 * Binds to EngineService, which runs in its own process, and talks to it by Messenger: each
 * request is a Message whose what is a type code and whose arg1 is a sequence id. Replies arrive
 * on the main looper, where the id picks the matching future from pending and completes it. The
 * constructor waits up to 8 seconds for the binding and then asks for the engine's pid with type
 * 1. start sends type 2, and close sends type 3, unbinds on the main thread and kills the engine
 * process by pid. Because binding is posted to the main looper and then awaited, the constructor
 * cannot complete on the main thread.
 */
package app.dordebex.mobile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class EngineClient implements AutoCloseable {
  private final Context context;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final CountDownLatch ready = new CountDownLatch(1);
  /**
   * Keyed by sequence id; entries leave either through the reply handler or through the finally
   * block in call.
   */
  private final ConcurrentHashMap<Integer, CompletableFuture<Bundle>> pending = new ConcurrentHashMap<>();
  private volatile Messenger remote;
  private final Messenger replies = new Messenger(new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message message) {
      // Replies whose id is no longer pending, such as those after a timeout, are dropped.
      var future = pending.remove(message.arg1);
      if (future != null) future.complete(message.getData());
    }
  });
  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      remote = new Messenger(binder);
      ready.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      remote = null;
      // Waiting calls fail at once instead of running out their timeouts.
      for (var future : pending.values())
        future.completeExceptionally(new IOException("Engine disconnected"));
    }

    @Override
    public void onNullBinding(ComponentName name) {
      // Releases the latch with remote still null, so the constructor fails fast.
      ready.countDown();
    }
  };
  private int sequence;
  private int pid;
  private volatile boolean bound;
  private volatile boolean closed;

  EngineClient(Context context) throws Exception {
    this.context = context.getApplicationContext();
    main.post(() -> {
      if (closed) return;
      bound = this.context.bindService(new Intent(this.context, EngineService.class),
              connection, Context.BIND_AUTO_CREATE);
      // A failed bind releases the latch immediately instead of waiting 8 seconds.
      if (!bound) ready.countDown();
    });
    try {
      if (!ready.await(8, TimeUnit.SECONDS) || remote == null)
        throw new IOException("Engine binding timeout");
      // The pid is kept for close, which uses it to send the stop request and to kill the process.
      pid = call(1, new Bundle(), 3000).getInt("pid");
    } catch (Exception error) {
      // With pid still 0, close sends no stop request and kills nothing; it only unbinds.
      close();
      throw error;
    }
  }

  private Bundle call(int type, Bundle data, long timeout) throws Exception {
    if (remote == null || closed) throw new IOException("Engine unavailable");
    var id = ++sequence;
    var future = new CompletableFuture<Bundle>();
    pending.put(id, future);
    var message = Message.obtain(null, type);
    message.arg1 = id;
    message.replyTo = replies;
    message.setData(data);
    try {
      remote.send(message);
      var response = future.get(timeout, TimeUnit.MILLISECONDS);
      // A reply without ok reads as false and counts as a failure.
      if (!response.getBoolean("ok")) throw new IOException("Engine operation failed");
      return response;
    } finally {
      // Runs on success, failure and timeout alike, so a late reply finds no future.
      pending.remove(id);
    }
  }

  void start(ParcelFileDescriptor fd, String config, String resolver) throws Exception {
    var data = new Bundle();
    data.putParcelable("fd", fd);
    data.putString("config", config);
    data.putString("resolver", resolver);
    call(2, data, 20000);
  }

  @Override
  public void close() {
    if (closed) return;
    try {
      // Sent before closed is set, because call refuses to run once closed is true.
      if (remote != null && pid > 0) call(3, new Bundle(), 4000);
    } catch (Exception ignored) {
      Log.w("ConnectionLifecycle", "Native stop deadline: discarding private engine");
    }
    closed = true;
    var done = new CountDownLatch(1);
    main.post(() -> {
      try {
        if (bound) {
          context.unbindService(connection);
          bound = false;
        }
      } catch (Exception ignored) {
      } finally {
        done.countDown();
      }
    });
    try {
      // Waits at most 2 seconds, then continues to the kill regardless.
      done.await(2, TimeUnit.SECONDS);
    } catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
    }
    // The engine runs in its own process; make sure it is gone.
    if (pid > 0 && pid != android.os.Process.myPid()) android.os.Process.killProcess(pid);
  }
}
