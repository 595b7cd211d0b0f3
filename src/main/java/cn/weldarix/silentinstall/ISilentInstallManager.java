/*
 * Defines a Binder interface with one call that asks another process to install a package from a
 * file path and report the result back through an observer. On the service side, Stub dispatches
 * incoming transactions by code, reads the path and the observer binder, and calls
 * installPackageByPath. On the client side, Proxy writes the same arguments in the same order
 * under the interface token, then blocks on transact until the reply arrives. asInterface chooses
 * between them, so a caller in the same process gets the local object and no marshalling happens.
 */
package cn.weldarix.silentinstall;

public interface ISilentInstallManager extends android.os.IInterface
{
public static abstract class Stub extends android.os.Binder implements cn.weldarix.silentinstall.ISilentInstallManager
{
private static final java.lang.String DESCRIPTOR = "cn.weldarix.silentinstall.ISilentInstallManager";
/** Construct the stub at attach it to the interface. */
public Stub()
{
this.attachInterface(this, DESCRIPTOR);
}
/**
 * Cast an IBinder object into an cn.weldarix.silentinstall.ISilentInstallManager interface,
 * generating a proxy if needed.
 */
public static cn.weldarix.silentinstall.ISilentInstallManager asInterface(android.os.IBinder obj)
{
// A null binder gives a null interface, not a proxy that wraps nothing.
if ((obj==null)) {
return null;
}
android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
if (((iin!=null)&&(iin instanceof cn.weldarix.silentinstall.ISilentInstallManager))) {
return ((cn.weldarix.silentinstall.ISilentInstallManager)iin);
}
return new cn.weldarix.silentinstall.ISilentInstallManager.Stub.Proxy(obj);
}
@Override public android.os.IBinder asBinder()
{
return this;
}
@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
{
switch (code)
{
case INTERFACE_TRANSACTION:
{
reply.writeString(DESCRIPTOR);
return true;
}
case TRANSACTION_installPackageByPath:
{
// Rejects a parcel whose interface token differs from DESCRIPTOR; the proxy writes that token with
// writeInterfaceToken.
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
cn.weldarix.silentinstall.ISilentInstallObserver _arg1;
// If the proxy sent a null observer, asInterface returns null here, so the implementation can
// receive a null observer.
_arg1 = cn.weldarix.silentinstall.ISilentInstallObserver.Stub.asInterface(data.readStrongBinder());
this.installPackageByPath(_arg0, _arg1);
reply.writeNoException();
return true;
}
}
return super.onTransact(code, data, reply, flags);
}
private static class Proxy implements cn.weldarix.silentinstall.ISilentInstallManager
{
private android.os.IBinder mRemote;
Proxy(android.os.IBinder remote)
{
mRemote = remote;
}
@Override public android.os.IBinder asBinder()
{
return mRemote;
}
public java.lang.String getInterfaceDescriptor()
{
return DESCRIPTOR;
}
@Override public void installPackageByPath(java.lang.String filePath, cn.weldarix.silentinstall.ISilentInstallObserver observer) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(filePath);
_data.writeStrongBinder((((observer!=null))?(observer.asBinder()):(null)));
mRemote.transact(Stub.TRANSACTION_installPackageByPath, _data, _reply, 0);
// Rethrows any exception the stub side wrote into the reply; after writeNoException this call does
// nothing.
_reply.readException();
}
finally {
_reply.recycle();
_data.recycle();
}
}
}
/**
 * Both sides must use the same code. The observer interface reuses the same numeric value without
 * collision because each Stub dispatches only its own interface's codes.
 */
static final int TRANSACTION_installPackageByPath = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
}
public void installPackageByPath(java.lang.String filePath, cn.weldarix.silentinstall.ISilentInstallObserver observer) throws android.os.RemoteException;
}
