package app.layout;

import com.dornevio.launcher.ui.SetupActivity;
import com.dornevio.launcher.ui.SplashActivity;

/** A step posted to the main thread: 12 opens the screen after Setup, 14 shows a failed APK download. */
public final class DelayedTask implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 12) {
            ((SetupActivity) target).openNextScreen();
        } else if (kind == 14) {
            SplashActivity splash = (SplashActivity) target;
            if (!splash.isFinishing() && !splash.isDestroyed()) {
                splash.showError("Không tải được bản cập nhật GTA Network.", "Kiểm tra mạng rồi bấm THỬ LẠI.");
            }
        }
    }
}
