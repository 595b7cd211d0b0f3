package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Compile stand-in for the platform's hidden AIDL interface android.content.pm.IPackageInstallObserver,
 * which android-all 15 no longer has (the app subclasses its Stub and looks up
 * PackageManager.installPackage with it by reflection, which then fails and reports FAILED).
 */
public interface IPackageInstallObserver extends IInterface {

    void packageInstalled(String packageName, int returnCode) throws RemoteException;

    /**
     * Unlike the platform's AIDL Stub, no onTransact: calls never reach packageInstalled.
     */
    abstract class Stub extends Binder implements IPackageInstallObserver {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
