/*
 * Stand-in for the companion installer app cn.weldarix.silentinstall (another program, not part of
 * this one): the service it binds for the action cn.weldarix.silentinstall.SILENT_INSTALL. It
 * answers ISilentInstallManager.installPackageByPath by reporting to the observer the result it was
 * told to (setTestResult, a test's own call; otherwise -110, an internal error) for the archive's
 * package. It installs nothing.
 */
package cn.weldarix.silentinstall;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.RemoteException;

public class SilentInstallStandIn extends Service {

    private static int sResult = -110;
    /** The path of the last install asked for. */
    public static String lastPath;

    public static void setTestResult(int result) {
        sResult = result;
    }

    private final ISilentInstallManager.Stub mManager = new ISilentInstallManager.Stub() {
        @Override
        public void installPackageByPath(String path, ISilentInstallObserver observer) throws RemoteException {
            lastPath = path;
            PackageInfo info = getPackageManager().getPackageArchiveInfo(path, 0);
            observer.intalled(info != null ? info.packageName : null, sResult);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mManager;
    }
}
