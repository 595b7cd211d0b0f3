/*
 * Defines the callback Binder interface through which the installing service reports a package
 * name and an integer status to the client. The client subclasses Stub to receive the call, and
 * Stub reads the string and then the int in the order Proxy writes them. The service holds a Proxy
 * after asInterface wraps the binder it received. Each call is a blocking transaction, so the
 * reporting side waits until the client's implementation returns.
 */
package cn.weldarix.silentinstall;

public interface ISilentInstallObserver extends android.os.IInterface
{
public static abstract class Stub extends android.os.Binder implements cn.weldarix.silentinstall.ISilentInstallObserver
{
private static final java.lang.String DESCRIPTOR = "cn.weldarix.silentinstall.ISilentInstallObserver";
/** Construct the stub at attach it to the interface. */
public Stub()
{
this.attachInterface(this, DESCRIPTOR);
}
/**
 * Cast an IBinder object into an cn.weldarix.silentinstall.ISilentInstallObserver interface,
 * generating a proxy if needed.
 */
public static cn.weldarix.silentinstall.ISilentInstallObserver asInterface(android.os.IBinder obj)
{
if ((obj==null)) {
return null;
}
android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
if (((iin!=null)&&(iin instanceof cn.weldarix.silentinstall.ISilentInstallObserver))) {
return ((cn.weldarix.silentinstall.ISilentInstallObserver)iin);
}
return new cn.weldarix.silentinstall.ISilentInstallObserver.Stub.Proxy(obj);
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
// The status is passed through as a plain int; its meaning is left to the implementer.
case TRANSACTION_intalled:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
int _arg1;
// This must come after the string read to mirror the proxy, which writes pkg before status.
_arg1 = data.readInt();
this.intalled(_arg0, _arg1);
reply.writeNoException();
return true;
}
}
return super.onTransact(code, data, reply, flags);
}
private static class Proxy implements cn.weldarix.silentinstall.ISilentInstallObserver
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
@Override public void intalled(java.lang.String pkg, int status) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(pkg);
_data.writeInt(status);
// Flag 0 makes the call synchronous, so an exception the stub side records in the reply is
// rethrown by readException below.
mRemote.transact(Stub.TRANSACTION_intalled, _data, _reply, 0);
_reply.readException();
}
finally {
_reply.recycle();
_data.recycle();
}
}
}
static final int TRANSACTION_intalled = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
}
public void intalled(java.lang.String pkg, int status) throws android.os.RemoteException;
}
