/*
 * Defines a Binder IPC contract for driving a glasses device from another process: commands to
 * attach a callback, capture images, stream audio and video, speak text and run transcription,
 * plus queries for wearing state, battery, locale, device info and permissions. Callers get an
 * IViveGlassClient from Stub.asInterface, which returns the local Stub object when the binder
 * lives in the same process and a Proxy otherwise. Each Proxy method writes an interface token and
 * its arguments into a Parcel and calls transact with a fixed code. Stub.onTransact reads the same
 * fields in the same order and dispatches to the methods a service subclass implements.
 */
package com.htc.viveglass.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The shared contract for the Default no-op object, the serving Stub and the calling Proxy. In
 * Proxy, every void method is sent one-way and returns before the service runs it, while every
 * method that returns a value blocks for a reply.
 */
public interface IViveGlassClient extends IInterface {

    /**
     * Each Proxy call writes this string as its interface token, and Stub checks for it, although
     * both use the literal rather than this constant. All copies must stay identical or every call
     * is rejected.
     */
    String DESCRIPTOR = "com.htc.viveglass.sdk.IViveGlassClient";

    /**
     * The callback is sent as a strong binder so the service can call back into the caller's
     * process. The call is one-way, so it returns before the service has handled it.
     */
    abstract void connect(IViveGlassClientCallback client) throws RemoteException;

    abstract void disconnect() throws RemoteException;

    /**
     * One-way, so nothing comes back from this call itself, and a failure inside the service is
     * not reported to the caller here.
     */
    abstract void captureImage(ImageQuality quality) throws RemoteException;

    /**
     * The four arguments go over the wire in declaration order: microphone, buffer id, channel
     * count, then channel. Stub reads them back in that same order.
     */
    abstract void startAudioStreaming(Microphone mic, int buffer_id, int channelCount,
            AudioChannel channel) throws RemoteException;

    abstract void stopAudioStreaming() throws RemoteException;

    abstract void startVideoStreaming(VideoQuality quality) throws RemoteException;

    abstract void stopVideoStreaming() throws RemoteException;

    abstract void speakText(String text, String locale) throws RemoteException;

    abstract void startTranscription(boolean vadVoiceCommandEnabled) throws RemoteException;

    /**
     * Like every query in this interface, this blocks the caller until the service writes a reply.
     */
    abstract boolean isStreaming() throws RemoteException;

    abstract boolean isPutOn() throws RemoteException;

    abstract String getUserPreferredLocale() throws RemoteException;

    abstract int getBatteryLevel() throws RemoteException;

    abstract DeviceInfo getDeviceInfo() throws RemoteException;

    abstract void stopTranscription() throws RemoteException;

    abstract boolean isVideoStreaming() throws RemoteException;

    abstract boolean isAudioStreaming() throws RemoteException;

    abstract PermissionResult checkPermission(Permission permission) throws RemoteException;

    abstract PermissionResult grantPermission(Permission permission) throws RemoteException;

    /**
     * A do-nothing implementation. Void methods ignore their arguments, boolean queries return
     * false, getBatteryLevel returns 0 and object queries return null. Because asBinder returns
     * null, this object cannot be handed to another process.
     */
    class Default implements IViveGlassClient {
        @Override
        public void connect(IViveGlassClientCallback client) throws RemoteException {
        }

        @Override
        public void disconnect() throws RemoteException {
        }

        @Override
        public void captureImage(ImageQuality quality) throws RemoteException {
        }

        @Override
        public void startAudioStreaming(Microphone mic, int buffer_id, int channelCount, AudioChannel channel) throws RemoteException {
        }

        @Override
        public void stopAudioStreaming() throws RemoteException {
        }

        @Override
        public void startVideoStreaming(VideoQuality quality) throws RemoteException {
        }

        @Override
        public void stopVideoStreaming() throws RemoteException {
        }

        @Override
        public void speakText(String text, String languageTag) throws RemoteException {
        }

        @Override
        public void startTranscription(boolean vadVoiceCommandEnabled) throws RemoteException {
        }

        @Override
        public boolean isStreaming() throws RemoteException {
            return false;
        }

        @Override
        public boolean isPutOn() throws RemoteException {
            return false;
        }

        @Override
        public String getUserPreferredLocale() throws RemoteException {
            return null;
        }

        @Override
        public int getBatteryLevel() throws RemoteException {
            return 0;
        }

        @Override
        public DeviceInfo getDeviceInfo() throws RemoteException {
            return null;
        }

        @Override
        public void stopTranscription() throws RemoteException {
        }

        @Override
        public boolean isVideoStreaming() throws RemoteException {
            return false;
        }

        @Override
        public boolean isAudioStreaming() throws RemoteException {
            return false;
        }

        @Override
        public PermissionResult checkPermission(Permission permission) throws RemoteException {
            return null;
        }

        @Override
        public PermissionResult grantPermission(Permission permission) throws RemoteException {
            return null;
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    /**
     * The service-side base class. A concrete service subclasses it, implements the abstract
     * methods, and publishes the instance as its binder. Incoming transactions arrive in
     * onTransact and are decoded there.
     */
    abstract class Stub extends Binder implements IViveGlassClient {

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface on this binder
            // return the object itself. That is what allows asInterface to skip the Proxy for
            // in-process callers.
            this.attachInterface(this, "com.htc.viveglass.sdk.IViveGlassClient");
        }

        /**
         * Turns a raw binder into the interface. Null in gives null out, a same-process Stub is
         * returned directly with no parceling, and anything else is wrapped in a new Proxy.
         */
        public static IViveGlassClient asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // This is non-null only when the binder is a local object attached under the same
            // descriptor. For a binder from another process, it comes back null.
            IInterface iface = obj.queryLocalInterface("com.htc.viveglass.sdk.IViveGlassClient");
            if (iface != null && iface instanceof IViveGlassClient) {
                return (IViveGlassClient) iface;
            }
            // The binder lives in another process, so calls must go through transact. A new Proxy
            // is created on every call here, with no caching.
            return new IViveGlassClient.Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token check applies only to user call codes, from FIRST_CALL_TRANSACTION to
            // LAST_CALL_TRANSACTION. System codes such as INTERFACE_TRANSACTION fall outside that
            // range and skip it. enforceInterface throws if the caller's token differs from the
            // descriptor.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.htc.viveglass.sdk.IViveGlassClient");
            }
            switch (code) {
                case INTERFACE_TRANSACTION: // 1598968902
                    // Answers a descriptor query so a peer can learn which interface this binder
                    // serves without invoking any method.
                    reply.writeString("com.htc.viveglass.sdk.IViveGlassClient");
                    return true;
                case TRANSACTION_connect: // 1
                    // The callback binder is converted through the callback's own asInterface. If
                    // the caller sent a null binder, client is null, and the implementation
                    // receives null.
                    IViveGlassClientCallback client = IViveGlassClientCallback.Stub.asInterface(data.readStrongBinder());
                    this.connect(client);
                    // One-way cases write nothing to reply, because the Proxy sent these calls
                    // with FLAG_ONEWAY and passed no reply parcel.
                    return true;
                case TRANSACTION_disconnect: // 2
                    disconnect();
                    return true;
                case TRANSACTION_captureImage: // 3
                    // readTypedObject first consumes the presence int. For example, a Proxy called
                    // with a null quality writes just 0, so this yields null and createFromParcel
                    // is never called.
                    ImageQuality imageQuality = _Parcel.readTypedObject(data, ImageQuality.CREATOR);
                    captureImage(imageQuality);
                    return true;
                case TRANSACTION_startAudioStreaming: // 4
                    // The reads below must follow the exact order Proxy.startAudioStreaming
                    // writes: typed mic, two ints, typed channel. Swapping any two would misread
                    // every later field.
                    Microphone mic = _Parcel.readTypedObject(data, Microphone.CREATOR);
                    int bufferId = data.readInt();
                    int channelCount = data.readInt();
                    AudioChannel channel = _Parcel.readTypedObject(data, AudioChannel.CREATOR);
                    startAudioStreaming(mic, bufferId, channelCount, channel);
                    return true;
                case TRANSACTION_stopAudioStreaming: // 5
                    stopAudioStreaming();
                    return true;
                case TRANSACTION_startVideoStreaming: // 6
                    VideoQuality videoQuality = _Parcel.readTypedObject(data, VideoQuality.CREATOR);
                    startVideoStreaming(videoQuality);
                    return true;
                case TRANSACTION_stopVideoStreaming: // 7
                    stopVideoStreaming();
                    return true;
                case TRANSACTION_speakText: // 8
                    String text = data.readString();
                    String languageTag = data.readString();
                    speakText(text, languageTag);
                    return true;
                case TRANSACTION_startTranscription: // 9
                    // Booleans travel as ints, so any nonzero value counts as true, not only 1.
                    boolean vadVoiceCommandEnabled = data.readInt() != 0;
                    startTranscription(vadVoiceCommandEnabled);
                    return true;
                case TRANSACTION_isStreaming: // 10
                    boolean streaming = isStreaming();
                    // The no-exception header must precede the result, because the Proxy calls
                    // readException before reading its value. Leaving it out would make the Proxy
                    // read the header as the boolean.
                    reply.writeNoException();
                    reply.writeInt(streaming ? 1 : 0);
                    return true;
                case TRANSACTION_isPutOn: // 11
                    boolean putOn = isPutOn();
                    reply.writeNoException();
                    reply.writeInt(putOn ? 1 : 0);
                    return true;
                case TRANSACTION_getUserPreferredLocale: // 12
                    String userPreferredLocale = getUserPreferredLocale();
                    reply.writeNoException();
                    // A null locale is written as a null string, and the Proxy's readString
                    // returns it as null.
                    reply.writeString(userPreferredLocale);
                    return true;
                case TRANSACTION_getBatteryLevel: // 13
                    int batteryLevel = getBatteryLevel();
                    reply.writeNoException();
                    reply.writeInt(batteryLevel);
                    return true;
                case TRANSACTION_getDeviceInfo: // 14
                    DeviceInfo deviceInfo = getDeviceInfo();
                    reply.writeNoException();
                    // The return-value flag tells writeToParcel the object is a result. A null
                    // DeviceInfo is encoded as a single 0, and the Proxy reads it back as null.
                    _Parcel.writeTypedObject(reply, deviceInfo, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_stopTranscription: // 15
                    stopTranscription();
                    return true;
                case TRANSACTION_isVideoStreaming: // 16
                    boolean videoStreaming = isVideoStreaming();
                    reply.writeNoException();
                    reply.writeInt(videoStreaming ? 1 : 0);
                    return true;
                case TRANSACTION_isAudioStreaming: // 17
                    boolean audioStreaming = isAudioStreaming();
                    reply.writeNoException();
                    reply.writeInt(audioStreaming ? 1 : 0);
                    return true;
                case TRANSACTION_checkPermission: // 18
                    Permission checkedPermission = _Parcel.readTypedObject(data, Permission.CREATOR);
                    // Decoding matches Proxy.checkPermission: one typed Permission in, one typed
                    // PermissionResult out after the exception header.
                    PermissionResult checkResult = this.checkPermission(checkedPermission);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, checkResult, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_grantPermission: // 19
                    Permission grantedPermission = _Parcel.readTypedObject(data, Permission.CREATOR);
                    // Same wire layout as checkPermission; only the transaction code and the
                    // method invoked differ.
                    PermissionResult grantResult = this.grantPermission(grantedPermission);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, grantResult, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                default:
                    // Codes not listed above go to Binder's own handling, which covers system
                    // transactions and returns false for codes it does not recognise.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            // A Stub is its own binder, so passing it across processes sends this object itself.
            return this;
        }

        private static class Proxy implements IViveGlassClient {
            /**
             * The remote service's binder, fixed at construction. It is also what asBinder
             * returns, so re-sending the proxy passes along the original binder.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            /**
             * Answered locally from the literal descriptor, with no transaction made.
             */
            public String getInterfaceDescriptor() {
                return "com.htc.viveglass.sdk.IViveGlassClient";
            }

            public void connect(IViveGlassClientCallback client) throws RemoteException {
                // The parcel comes from a shared pool. The finally block returns it even when
                // writing or transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.htc.viveglass.sdk.IViveGlassClient");
                    // The callback travels as a binder reference, not a copy, so the service can
                    // invoke it later.
                    _data.writeStrongInterface(client);
                    // FLAG_ONEWAY makes transact return without waiting, which is why no reply
                    // parcel is passed. Exceptions thrown by the service for this call never reach
                    // the caller.
                    mRemote.transact(TRANSACTION_connect, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void disconnect() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.htc.viveglass.sdk.IViveGlassClient");
                    mRemote.transact(TRANSACTION_disconnect, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void captureImage(ImageQuality quality) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.htc.viveglass.sdk.IViveGlassClient");
                    // Arguments are written with flags 0. Only results use the return-value flag.
                    _Parcel.writeTypedObject(_data, quality, 0);
                    mRemote.transact(TRANSACTION_captureImage, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void startAudioStreaming(Microphone mic, int buffer_id, int channelCount, AudioChannel channel) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.htc.viveglass.sdk.IViveGlassClient");
                    _Parcel.writeTypedObject(_data, mic, 0);
                    // Both ints are copied as given; no range check on buffer id or channel count
                    // happens on this side.
                    _data.writeInt(buffer_id);
                    _data.writeInt(channelCount);
                    _Parcel.writeTypedObject(_data, channel, 0);
                    mRemote.transact(TRANSACTION_startAudioStreaming, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void stopAudioStreaming() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.htc.viveglass.sdk.IViveGlassClient");
                    mRemote.transact(TRANSACTION_stopAudioStreaming, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void startVideoStreaming(VideoQuality quality) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.htc.viveglass.sdk.IViveGlassClient");
                    _Parcel.writeTypedObject(_data, quality, 0);
                    mRemote.transact(TRANSACTION_startVideoStreaming, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void stopVideoStreaming() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.htc.viveglass.sdk.IViveGlassClient");
                    mRemote.transact(TRANSACTION_stopVideoStreaming, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void speakText(String text, String languageTag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.htc.viveglass.sdk.IViveGlassClient");
                    // Either string may be null; writeString encodes null so that readString on
                    // the Stub side returns null.
                    _data.writeString(text);
                    _data.writeString(languageTag);
                    mRemote.transact(TRANSACTION_speakText, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void startTranscription(boolean vadVoiceCommandEnabled) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.htc.viveglass.sdk.IViveGlassClient");
                    // Encoded as 1 or 0, which Stub decodes with a nonzero test.
                    _data.writeInt(vadVoiceCommandEnabled ? 1 : 0);
                    mRemote.transact(TRANSACTION_startTranscription, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public boolean isStreaming() throws RemoteException {
                Parcel _data = Parcel.obtain();
                // Two-way calls need a second pooled parcel to receive the service's reply.
                Parcel _reply = Parcel.obtain();
                try {
                    boolean _result;
                    _data.writeInterfaceToken("com.htc.viveglass.sdk.IViveGlassClient");
                    // Flags 0 make this a blocking call. The thread waits until the Stub has
                    // written the exception header and the result.
                    mRemote.transact(TRANSACTION_isStreaming, _data, _reply, 0);
                    // readException rethrows any exception the service recorded in the reply
                    // header. It must run before the result is read, since the header comes first.
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    // Both parcels go back to the pool, on success and on failure alike.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isPutOn() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    boolean _result;
                    _data.writeInterfaceToken("com.htc.viveglass.sdk.IViveGlassClient");
                    mRemote.transact(TRANSACTION_isPutOn, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getUserPreferredLocale() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    String _result;
                    _data.writeInterfaceToken("com.htc.viveglass.sdk.IViveGlassClient");
                    mRemote.transact(TRANSACTION_getUserPreferredLocale, _data, _reply, 0);
                    _reply.readException();
                    // May be null when the service returns no locale.
                    _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getBatteryLevel() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    int _result;
                    _data.writeInterfaceToken("com.htc.viveglass.sdk.IViveGlassClient");
                    mRemote.transact(TRANSACTION_getBatteryLevel, _data, _reply, 0);
                    _reply.readException();
                    // The int is passed through as the service wrote it, with no range check or
                    // scaling on this side.
                    _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public DeviceInfo getDeviceInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    DeviceInfo _result;
                    _data.writeInterfaceToken("com.htc.viveglass.sdk.IViveGlassClient");
                    mRemote.transact(TRANSACTION_getDeviceInfo, _data, _reply, 0);
                    _reply.readException();
                    // Null when the service wrote the 0 marker, for example because its
                    // getDeviceInfo returned null.
                    _result = _Parcel.readTypedObject(_reply, DeviceInfo.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * One-way like the other stop commands. Unlike the queries around it, this needs no
             * reply parcel.
             */
            public void stopTranscription() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.htc.viveglass.sdk.IViveGlassClient");
                    mRemote.transact(TRANSACTION_stopTranscription, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public boolean isVideoStreaming() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    boolean _result;
                    _data.writeInterfaceToken("com.htc.viveglass.sdk.IViveGlassClient");
                    mRemote.transact(TRANSACTION_isVideoStreaming, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isAudioStreaming() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    boolean _result;
                    _data.writeInterfaceToken("com.htc.viveglass.sdk.IViveGlassClient");
                    mRemote.transact(TRANSACTION_isAudioStreaming, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public PermissionResult checkPermission(Permission permission) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    PermissionResult _result;
                    _data.writeInterfaceToken("com.htc.viveglass.sdk.IViveGlassClient");
                    // A null permission is sent as the 0 marker, and the Stub passes null to
                    // checkPermission.
                    _Parcel.writeTypedObject(_data, permission, 0);
                    mRemote.transact(TRANSACTION_checkPermission, _data, _reply, 0);
                    _reply.readException();
                    _result = _Parcel.readTypedObject(_reply, PermissionResult.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public PermissionResult grantPermission(Permission permission) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    PermissionResult _result;
                    _data.writeInterfaceToken("com.htc.viveglass.sdk.IViveGlassClient");
                    // The same layout as checkPermission; only the code differs, so the service
                    // can tell the two apart.
                    _Parcel.writeTypedObject(_data, permission, 0);
                    mRemote.transact(TRANSACTION_grantPermission, _data, _reply, 0);
                    _reply.readException();
                    _result = _Parcel.readTypedObject(_reply, PermissionResult.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes are numbered in sequence from FIRST_CALL_TRANSACTION, which is 1, so connect is 1
         * and grantPermission is 19. Proxy and Stub must agree on every code, so inserting or
         * reordering an entry shifts all the codes after it.
         */
        static final int TRANSACTION_connect = FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_disconnect = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_captureImage = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_startAudioStreaming = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_stopAudioStreaming = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_startVideoStreaming = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_stopVideoStreaming = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_speakText = FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_startTranscription = FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_isStreaming = FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_isPutOn = FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getUserPreferredLocale = FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getBatteryLevel = FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getDeviceInfo = FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_stopTranscription = FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_isVideoStreaming = FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_isAudioStreaming = FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_checkPermission = FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_grantPermission = FIRST_CALL_TRANSACTION + 18;
    }

    /**
     * The nullable Parcelable encoding shared by Stub and Proxy: a presence int of 1 followed by
     * the object's fields, or a lone 0 for null.
     */
    class _Parcel {
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            // Any nonzero presence int means an object follows. For example, a written value
            // becomes 1 followed by its fields, so createFromParcel runs; a null becomes just 0,
            // so nothing more is read.
            if (0 != parcel.readInt()) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }

        /**
         * The counterpart of readTypedObject. The flags are passed through to writeToParcel, where
         * Proxy uses 0 for arguments and Stub uses the return-value flag for results.
         */
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                // Only the marker is written for null, so the reader must check it before touching
                // any fields.
                parcel.writeInt(0);
            }
        }
    }
}
