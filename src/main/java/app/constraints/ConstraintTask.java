package app.constraints;

import androidx.work.impl.utils.WorkForegroundRunnable;

import com.journeyapps.barcodescanner.RawImageData;
import com.journeyapps.barcodescanner.SourceData;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.profileinstaller.ProfileInstallerInitializer;
import androidx.work.impl.workers.ConstraintTrackingWorker;

import androidx.activity.OnBackPressedDispatcher;

import kotlin.jvm.internal.Intrinsics;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.wireguard.android.backend.Tunnel;

import app.tunnel.DnsPacket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import com.google.zxing.ResultMetadataType;

import net.dalvanix.filter.BootReceiver;
import net.dalvanix.filter.FilterApp;
import net.dalvanix.filter.GuardService;

import androidx.work.ListenableWorker;

import app.tunnel.ApiClient;
import app.tunnel.PortalRequests;
import app.tunnel.Enrollment;
import app.tunnel.MainTaskSupplier;
import app.tunnel.Socks5Server;
import app.tunnel.TunnelManager;
import app.tunnel.TunnelStateListener;
import app.tunnel.Watchdog;

import androidx.work.impl.WorkerWrapper;

/** Runnable whose work is selected by {@code kind}; {@code owner} and {@code payload} are its arguments. */
public final class ConstraintTask implements Runnable {
    /**
     * Selects the branch in run(). owner and payload are cast to the types that branch expects, so
     * a mismatched kind throws ClassCastException.
     */
    public final int kind;
    public final Object owner;
    public final Object payload;

    public ConstraintTask(Object obj, int i, Object obj2) {
        this.kind = i;
        this.owner = obj;
        this.payload = obj2;
    }

    /**
     * Status-report task (kind 12). The listener argument is not stored.
     */
    public ConstraintTask(TunnelStateListener tunnelStateListener, Enrollment enrollment, Tunnel.State state) {
        this.kind = 12;
        this.owner = enrollment;
        this.payload = state;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                List list = (List) this.owner;
                Intrinsics.checkNotNullParameter(list, "$listenersList");
                ConstraintTracker constraintTracker = (ConstraintTracker) this.payload;
                Intrinsics.checkNotNullParameter(constraintTracker, "this$0");
                // The list is a snapshot taken under the tracker lock. The state is read when this
                // task runs, so a later update may already be visible.
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    ((androidx.work.impl.constraints.ConstraintListener) it.next()).a(constraintTracker.state);
                }
                return;
            case 1:
                ((androidx.core.content.res.ResourcesCompat.FontCallback) this.owner).h((Typeface) this.payload);
                return;
            case 2:
                WorkForegroundRunnable foregroundRunnable = (WorkForegroundRunnable) this.owner;
                androidx.work.impl.utils.futures.SettableFuture settableFuture = (androidx.work.impl.utils.futures.SettableFuture) this.payload;
                if (!(foregroundRunnable.b.a instanceof androidx.work.impl.utils.futures.AbstractFuture.Cancellation)) {
                    settableFuture.l(foregroundRunnable.e.a());
                } else {
                    settableFuture.cancel(true);
                }
                return;
            case 3:
                ConstraintTrackingWorker constraintTrackingWorker = (ConstraintTrackingWorker) this.owner;
                com.google.common.util.concurrent.ListenableFuture innerFuture = (com.google.common.util.concurrent.ListenableFuture) this.payload;
                Intrinsics.checkNotNullParameter(constraintTrackingWorker, "this$0");
                // The flag i and the future j are read under h, so the outer future gets exactly
                // one of the two outcomes.
                synchronized (constraintTrackingWorker.h) {
                    if (constraintTrackingWorker.i) {
                        androidx.work.impl.utils.futures.SettableFuture workerFuture = constraintTrackingWorker.j;
                        Intrinsics.checkNotNullExpressionValue(workerFuture, "future");
                        String workerTag = androidx.work.impl.workers.ConstraintTrackingWorkerKt.TAG;
                        workerFuture.j(new ListenableWorker.Result.Retry());
                    } else {
                        constraintTrackingWorker.j.l(innerFuture);
                    }
                }
                return;
            case 4:
                com.journeyapps.barcodescanner.CaptureManager captureManager = (com.journeyapps.barcodescanner.CaptureManager) ((com.journeyapps.barcodescanner.CaptureManager.Callback) this.owner).c;
                boolean saveImage = captureManager.d;
                com.journeyapps.barcodescanner.BarcodeResult barcodeResult = (com.journeyapps.barcodescanner.BarcodeResult) this.payload;
                CaptureActivity captureActivity = captureManager.a;
                String str = null;
                if (saveImage) {
                    SourceData previewFrame = barcodeResult.b;
                    RawImageData frameData = previewFrame.a;
                    Rect rect = new Rect(0, 0, frameData.b, frameData.c);
                    YuvImage yuvImage = new YuvImage(frameData.a, previewFrame.b, frameData.b, frameData.c, null);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // The frame is compressed at JPEG quality 90 and then decoded at inSampleSize
                    // 2, which halves each side. For example, a 640x480 frame becomes a 320x240
                    // bitmap.
                    yuvImage.compressToJpeg(rect, 90, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
                    int rotation = previewFrame.c;
                    // The rotation is in degrees. A value of 0 skips making the rotated copy.
                    if (rotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    }
                    try {
                        // The file goes to the cache dir. On IOException the path stays null, and
                        // the result omits SCAN_RESULT_IMAGE_PATH.
                        File tempFile = File.createTempFile("barcodeimage", ".jpg", captureActivity.getCacheDir());
                        FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        fileOutputStream.close();
                        str = tempFile.getAbsolutePath();
                    } catch (IOException e) {
                        Log.w("i", "Unable to create temporary file and store bitmap! " + e);
                    }
                }
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                // 524288 is 0x80000, the value of Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET.
                intent.addFlags(524288);
                com.google.zxing.Result scanResult = barcodeResult.a;
                intent.putExtra("SCAN_RESULT", scanResult.getText());
                intent.putExtra("SCAN_RESULT_FORMAT", scanResult.getBarcodeFormat().toString());
                byte[] rawBytes = scanResult.getRawBytes();
                // Null or empty raw bytes add no SCAN_RESULT_BYTES extra.
                if (rawBytes != null && rawBytes.length > 0) {
                    intent.putExtra("SCAN_RESULT_BYTES", rawBytes);
                }
                Map map = scanResult.getResultMetadata();
                if (map != null) {
                    ResultMetadataType extensionKey = ResultMetadataType.UPC_EAN_EXTENSION;
                    if (map.containsKey(extensionKey)) {
                        intent.putExtra("SCAN_RESULT_UPC_EAN_EXTENSION", map.get(extensionKey).toString());
                    }
                    Number number = (Number) map.get(ResultMetadataType.ORIENTATION);
                    if (number != null) {
                        intent.putExtra("SCAN_RESULT_ORIENTATION", number.intValue());
                    }
                    String errorCorrectionLevel = (String) map.get(ResultMetadataType.ERROR_CORRECTION_LEVEL);
                    if (errorCorrectionLevel != null) {
                        intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", errorCorrectionLevel);
                    }
                    Iterable iterable = (Iterable) map.get(ResultMetadataType.BYTE_SEGMENTS);
                    if (iterable != null) {
                        Iterator segmentIterator = iterable.iterator();
                        // Segments are numbered from 0, giving SCAN_RESULT_BYTE_SEGMENTS_0, _1,
                        // and so on, in iteration order.
                        int segmentIndex = 0;
                        while (segmentIterator.hasNext()) {
                            intent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_" + segmentIndex, (byte[]) segmentIterator.next());
                            segmentIndex++;
                        }
                    }
                }
                if (str != null) {
                    intent.putExtra("SCAN_RESULT_IMAGE_PATH", str);
                }
                // -1 is Activity.RESULT_OK.
                captureActivity.setResult(-1, intent);
                captureManager.a();
                return;
            case 5:
                androidx.activity.ComponentActivity activity = (androidx.activity.ComponentActivity) this.owner;
                OnBackPressedDispatcher component = (OnBackPressedDispatcher) this.payload;
                int sharedValue = androidx.activity.ComponentActivity.u;
                androidx.activity.ComponentActivity.BackDispatcherListener contextListener = new androidx.activity.ComponentActivity.BackDispatcherListener(component, activity);
                activity.c.a(contextListener);
                return;
            case 6:
                ((ProfileInstallerInitializer) this.owner).getClass();
                // Both handlers post to the main looper. Only the way the handler is built depends
                // on SDK 28.
                Handler handler = Build.VERSION.SDK_INT >= 28 ? ProfileInstallerInitializer.Handler28Impl.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                int max = Math.max(1000, 1);
                Context context = (Context) this.payload;
                // max is 1000, so the delay is 5000 plus 0 to 999 ms, between 5000 and 5999 ms.
                handler.postDelayed(new ProfileInstallerInitializer.WriteTask(context, 0), new Random().nextInt(max) + 5000);
                return;
            case 7:
                Runnable runnable = (Runnable) this.payload;
                androidx.work.impl.utils.SerialExecutorImpl serialExecutor = (androidx.work.impl.utils.SerialExecutorImpl) this.owner;
                serialExecutor.getClass();
                // a() runs even when the task throws. The exception still propagates to the
                // caller.
                try {
                    runnable.run();
                    return;
                } finally {
                    serialExecutor.a();
                }
            case 8:
                FilterApp filterApp = (FilterApp) this.owner;
                // A connect failure is only logged, so the pending broadcast result is always
                // finished afterwards.
                try {
                    filterApp.getTunnelManager().up();
                } catch (Exception e) {
                    Log.w("BootReceiver", "up failed", e);
                }
                ((BroadcastReceiver.PendingResult) this.payload).finish();
                return;
            case 9:
                GuardService guardService = (GuardService) this.owner;
                EditText editText = (EditText) this.payload;
                // The service may be missing, in which case the keyboard is simply not shown.
                InputMethodManager inputMethodManager = guardService.getSystemService(InputMethodManager.class);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(editText, 0);
                    return;
                }
                return;
            case 10:
                // Accept loop: each accepted client is handled on the server's executor.
                while (true) {
                    // The loop runs until the server socket is closed.
                    ServerSocket serverSocket = (ServerSocket) this.owner;
                    if (!serverSocket.isClosed()) {
                        Object acceptResult = null;
                        try {
                            // An exception from accept becomes a Result.Failure, which
                            // counts as no socket and ends the loop.
                            acceptResult = serverSocket.accept();
                        } catch (Throwable t) {
                            acceptResult = kotlin.ResultKt.createFailure(t);
                        }
                        if (acceptResult instanceof kotlin.Result.Failure) {
                            acceptResult = null;
                        }
                        Socket socket = (Socket) acceptResult;
                        if (socket == null) {
                            return;
                        }
                        // Each client is handled as kind 11 on the server's executor, so a slow
                        // client does not block accepting.
                        Socks5Server socks5Server = (Socks5Server) this.payload;
                        ((ExecutorService) socks5Server.ioExecutor).execute(new ConstraintTask(socks5Server, 11, socket));
                    } else {
                        return;
                    }
                }
            case 11:
                Socks5Server relay = (Socks5Server) this.owner;
                Socket clientSocket = (Socket) this.payload;
                // The socket stays registered while it is handled. The finally block removes and
                // closes it on every path, including an early return.
                ConcurrentHashMap.KeySetView sockets = (ConcurrentHashMap.KeySetView) relay.openSockets;
                sockets.add(clientSocket);
                try {
                    try {
                        clientSocket.setTcpNoDelay(true);
                        InputStream inputStream = clientSocket.getInputStream();
                        DataInputStream dataInputStream = new DataInputStream(inputStream);
                        OutputStream outputStream = clientSocket.getOutputStream();
                        // SOCKS5 greeting: skip the offered methods and answer "no authentication".
                        if (dataInputStream.readUnsignedByte() != 5) {
                            return;
                        }
                        // The count byte n is followed by n method bytes, which are skipped. For
                        // example, 05 02 00 02 skips two bytes.
                        dataInputStream.skipBytes(dataInputStream.readUnsignedByte());
                        // The reply is version 5, method 0, meaning no authentication is required.
                        outputStream.write(new byte[]{5, 0});
                        outputStream.flush();
                        // The request must also start with version 5. Anything else closes the
                        // connection without a reply.
                        if (dataInputStream.readUnsignedByte() != 5) {
                            return;
                        }
                        // Request: command, reserved byte, destination address.
                        int command = dataInputStream.readUnsignedByte();
                        // The reserved byte is read and ignored.
                        dataInputStream.readUnsignedByte();
                        InetSocketAddress address = DnsPacket.readAddress(dataInputStream);
                        // In SOCKS5, command 1 is CONNECT and 3 is UDP ASSOCIATE. Any other
                        // command, such as 2 (BIND), gets reply code 7, command not supported.
                        if (command == 1) {
                            relay.handleConnect(clientSocket, dataInputStream, outputStream, address);
                            return;
                        } else if (command != 3) {
                            Socks5Server.writeReply(outputStream, 7);
                            return;
                        } else {
                            relay.relayUdp(dataInputStream, outputStream);
                            return;
                        }
                    } catch (Exception e) {
                        // Protocol and I/O errors are logged at debug level only. Cleanup still
                        // runs in the finally block.
                        Log.d("Socks5Relay", "handle: " + e.getMessage());
                        return;
                    }
                } finally {
                    sockets.remove(clientSocket);
                    try {
                        clientSocket.close();
                    } catch (Throwable closeError) {
                        // Errors while closing are swallowed so that cleanup never throws.
                        kotlin.ResultKt.createFailure(closeError);
                    }
                }
            case 12:
                Enrollment enrollment = (Enrollment) this.owner;
                Object reportResult;
                try {
                    ApiClient apiClient = new ApiClient(enrollment);
                    // Only the UP state reports true. Every other state reports false.
                    boolean up = this.payload == Tunnel.State.UP;
                    ApiClient.reportStatus(apiClient, up, null, 2);
                    reportResult = kotlin.Unit.INSTANCE;
                } catch (Throwable t) {
                    reportResult = kotlin.ResultKt.createFailure(t);
                }
                // A failed report is logged and never rethrown.
                Throwable reportError = reportResult instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) reportResult).exception : null;
                if (reportError != null) {
                    Log.w("TunnelManager", "report failed: " + reportError.getMessage());
                }
                return;
            case 13:
                Watchdog watchdog = (Watchdog) this.owner;
                MainTaskSupplier mainTaskSupplier = (MainTaskSupplier) this.payload;
                TunnelManager tunnelManager = watchdog.app.getTunnelManager();
                // Nothing is attempted unless the tunnel is wanted up and a stored config exists.
                if (tunnelManager.isWantUp() && watchdog.app.getEnrollmentStore().current() != null) {
                    // The timestamp is recorded before the attempt, whatever its outcome.
                    watchdog.lastReconnectAt = System.currentTimeMillis();
                    // softReconnect chooses probing the endpoint over a full restart.
                    if (PortalRequests.softReconnect) {
                        watchdog.probeEndpoint(System.currentTimeMillis());
                    } else {
                        Object restartResult;
                        try {
                            tunnelManager.restart(null);
                            restartResult = kotlin.Unit.INSTANCE;
                        } catch (Throwable t) {
                            restartResult = kotlin.ResultKt.createFailure(t);
                        }
                        Throwable restartError = restartResult instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) restartResult).exception : null;
                        if (restartError != null) {
                            Log.w("Watchdog", "manual restart", restartError);
                            // Restart failed: bring the tunnel up if it is not up.
                            if (tunnelManager.getState() != Tunnel.State.UP) {
                                try {
                                    tunnelManager.up();
                                } catch (Throwable connectError) {
                                    kotlin.ResultKt.createFailure(connectError);
                                }
                            }
                        }
                    }
                    PortalRequests.logEvent(watchdog.context, "reconnect_manual");
                }
                // The follow-up task runs whether or not a reconnect was attempted.
                mainTaskSupplier.invoke();
                return;
            case 14:
                androidx.work.impl.Processor processor = (androidx.work.impl.Processor) this.owner;
                androidx.work.impl.model.WorkGenerationalId workId = (androidx.work.impl.model.WorkGenerationalId) this.payload;
                // Listeners are notified while k is held, each with false.
                synchronized (processor.k) {
                    for (androidx.work.impl.ExecutionListener executionListener : (ArrayList<androidx.work.impl.ExecutionListener>) processor.j) {
                        executionListener.d(workId, false);
                    }
                }
                return;
            case 15:
                WorkerWrapper workerWrapper = (WorkerWrapper) this.owner;
                androidx.work.impl.utils.futures.SettableFuture wrapperFuture = (androidx.work.impl.utils.futures.SettableFuture) this.payload;
                // wrapperFuture is cancelled only when q's result is an AbstractFuture.Cancellation.
                // Otherwise it is left alone.
                if (workerWrapper.q.a instanceof androidx.work.impl.utils.futures.AbstractFuture.Cancellation) {
                    wrapperFuture.cancel(true);
                    return;
                }
                return;
            default:
                androidx.work.impl.background.greedy.TimeLimiter scheduler = (androidx.work.impl.background.greedy.TimeLimiter) this.owner;
                Intrinsics.checkNotNullParameter(scheduler, "this$0");
                androidx.work.impl.StartStopToken token = (androidx.work.impl.StartStopToken) this.payload;
                Intrinsics.checkNotNullParameter(token, "$token");
                scheduler.b.n(token, 3);
                return;
        }
    }
}
