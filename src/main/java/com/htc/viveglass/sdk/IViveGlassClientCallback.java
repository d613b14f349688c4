/*
 * Defines the Binder callback channel that pushes events, device details and media frames to a
 * client, possibly in another process. A sender wraps the client's IBinder with Stub.asInterface
 * and calls methods on the Proxy it returns. The Proxy flattens each argument into a Parcel and
 * sends it as a one-way transaction tagged with a per-method code. On the receiving side,
 * Stub.onTransact checks the interface token, reads the arguments back in the order they were
 * written and invokes the matching abstract method on the client's Stub subclass. The _Parcel
 * helpers frame nullable Parcelable arguments the same way on both ends, and Default supplies
 * no-op handlers.
 */
package com.htc.viveglass.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Every method returns void and Proxy sends it one-way, so a caller gets no result back and does
 * not wait for the handler to run. transact on the sending side can still throw RemoteException.
 */
public interface IViveGlassClientCallback extends IInterface
{
    /**
     * Proxy writes this token before every call's arguments, and Stub checks it on arrival. The
     * Stub also registers itself under it for local lookup, so both processes must use the same
     * string.
     */
    String DESCRIPTOR = "com.htc.viveglass.sdk.IViveGlassClientCallback";

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IViveGlassClientCallback
    {
        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on the same
            // Binder returns it. This lets asInterface skip the proxy when caller and callback
            // live in one process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IViveGlassClientCallback interface,
         * generating a proxy if needed.
         */
        public static IViveGlassClientCallback asInterface(IBinder obj)
        {
            // A null binder, for example from a client that never supplied a callback, yields null
            // rather than a proxy, so callers must check for it.
            if ((obj == null)) {
                return null;
            }
            // Non-null only when the binder belongs to this process and has a matching descriptor
            // attached.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the local case, calls go straight to the Stub's Java methods with no parceling,
            // so the handler receives the same argument objects the caller passed.
            if (((iin != null) && (iin instanceof IViveGlassClientCallback))) {
                return ((IViveGlassClientCallback) iin);
            }
            // Any other binder, typically one from another process, is wrapped in a new Proxy that
            // marshals every call.
            return new IViveGlassClientCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            // The Stub is itself the Binder object, so this same instance is what gets handed to
            // other processes.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // Only application-defined codes carry the token written by Proxy, while framework
            // codes such as INTERFACE_TRANSACTION arrive without it. enforceInterface throws
            // SecurityException when the token is not DESCRIPTOR, so a parcel meant for another
            // interface never reaches a handler.
            if ((code >= FIRST_CALL_TRANSACTION) && (code <= LAST_CALL_TRANSACTION)) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // Answers the framework's descriptor query. It is the only case here that writes
                // to reply, because the one-way calls below have no reply to fill.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // Each case reads its arguments in exactly the order the matching Proxy method
                // wrote them. A reordered read would interpret the bytes as the wrong fields.
                case TRANSACTION_onConnectionStateUpdate: {
                    ConnectionState _arg0 = _Parcel.readTypedObject(data, ConnectionState.CREATOR);
                    // When the call comes from another process, onTransact and therefore the
                    // handler run on one of this process's Binder threads, so UI work must be
                    // posted to the main thread.
                    this.onConnectionStateUpdate(_arg0);
                    return true;
                }
                case TRANSACTION_onGlassEvent: {
                    GlassEvent _arg0;
                    _arg0 = _Parcel.readTypedObject(data, GlassEvent.CREATOR);
                    this.onGlassEvent(_arg0);
                    return true;
                }
                case TRANSACTION_onDeviceInfo: {
                    DeviceInfo _arg0;
                    _arg0 = _Parcel.readTypedObject(data, DeviceInfo.CREATOR);
                    this.onDeviceInfo(_arg0);
                    return true;
                }
                case TRANSACTION_onTextSpoken: {
                    SynthesisEvent _arg0;
                    _arg0 = _Parcel.readTypedObject(data, SynthesisEvent.CREATOR);
                    this.onTextSpoken(_arg0);
                    return true;
                }
                case TRANSACTION_onKeyEvent: {
                    KeyEvent _arg0;
                    _arg0 = _Parcel.readTypedObject(data, KeyEvent.CREATOR);
                    this.onKeyEvent(_arg0);
                    return true;
                }
                // The frame bytes come before the FrameInfo marker, mirroring writeByteArray
                // followed by writeTypedObject in Proxy.onVideoFrame. The onAudioFrame case below
                // uses the identical layout under its own code.
                case TRANSACTION_onVideoFrame: {
                    byte[] _arg0;
                    // createByteArray reads the length prefix that writeByteArray wrote and
                    // allocates a fresh array of that size.
                    _arg0 = data.createByteArray();
                    FrameInfo _arg1;
                    _arg1 = _Parcel.readTypedObject(data, FrameInfo.CREATOR);
                    // One-way calls to the same binder are delivered in order, one at a time, so a
                    // slow frame handler delays every later callback to this client.
                    this.onVideoFrame(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_onAudioFrame: {
                    byte[] _arg0;
                    _arg0 = data.createByteArray();
                    FrameInfo _arg1;
                    _arg1 = _Parcel.readTypedObject(data, FrameInfo.CREATOR);
                    this.onAudioFrame(_arg0, _arg1);
                    return true;
                }
                // Two typed objects are read back to back, each with its own presence marker, so
                // either one may arrive as null independently of the other.
                case TRANSACTION_onImageCaptureResult: {
                    CaptureEvent _arg0;
                    _arg0 = _Parcel.readTypedObject(data, CaptureEvent.CREATOR);
                    ImagePayload _arg1;
                    _arg1 = _Parcel.readTypedObject(data, ImagePayload.CREATOR);
                    this.onImageCaptureResult(_arg0, _arg1);
                    return true;
                }
                // The event comes first and the plain string second, matching the write order in
                // Proxy.onTranscribed.
                case TRANSACTION_onTranscribed: {
                    TranscribedEvent _arg0;
                    _arg0 = _Parcel.readTypedObject(data, TranscribedEvent.CREATOR);
                    String _arg1;
                    _arg1 = data.readString();
                    this.onTranscribed(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_onVideoStreamingEvent: {
                    StreamingEvent _arg0;
                    _arg0 = _Parcel.readTypedObject(data, StreamingEvent.CREATOR);
                    this.onVideoStreamingEvent(_arg0);
                    return true;
                }
                case TRANSACTION_onAudioStreamingEvent: {
                    StreamingEvent _arg0;
                    _arg0 = _Parcel.readTypedObject(data, StreamingEvent.CREATOR);
                    this.onAudioStreamingEvent(_arg0);
                    return true;
                }
                // Unknown codes fall through to Binder's own handling, which serves the remaining
                // framework codes and returns false for anything else.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Transaction codes are offsets from FIRST_CALL_TRANSACTION, numbered 0 to 10 in the order
         * the methods are declared in the interface; onAudioFrame, for example, is offset 6.
         * Sender and receiver must agree on every value, so renumbering one changes which handler
         * a remote call reaches.
         */
        static final int TRANSACTION_onAudioFrame = FIRST_CALL_TRANSACTION + 6;

        static final int TRANSACTION_onAudioStreamingEvent = FIRST_CALL_TRANSACTION + 10;

        static final int TRANSACTION_onConnectionStateUpdate = FIRST_CALL_TRANSACTION + 0;

        static final int TRANSACTION_onDeviceInfo = FIRST_CALL_TRANSACTION + 2;

        static final int TRANSACTION_onGlassEvent = FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_onImageCaptureResult = FIRST_CALL_TRANSACTION + 7;

        static final int TRANSACTION_onKeyEvent = FIRST_CALL_TRANSACTION + 4;

        static final int TRANSACTION_onTextSpoken = FIRST_CALL_TRANSACTION + 3;

        static final int TRANSACTION_onTranscribed = FIRST_CALL_TRANSACTION + 8;

        static final int TRANSACTION_onVideoFrame = FIRST_CALL_TRANSACTION + 5;

        static final int TRANSACTION_onVideoStreamingEvent = FIRST_CALL_TRANSACTION + 9;

        /**
         * Sender-side implementation for a callback in another process. Each method packs its
         * arguments and fires a one-way transaction at mRemote instead of running any handler
         * code.
         */
        private static class Proxy implements IViveGlassClientCallback
        {
            /**
             * The remote callback's binder, on which every call is transacted.
             */
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                // Returns the remote binder, not the proxy, so passing a proxy along hands over
                // the original callback.
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return Stub.DESCRIPTOR;
            }

            /**
             * Send communication state to all clients
             * 
             * @param state
             *            current state
             */
            @Override
            public void onConnectionStateUpdate(ConnectionState state) throws RemoteException
            {
                // Parcels come from Android's pool and must be returned with recycle. Doing that
                // in the finally block means a failed transact does not leak one.
                Parcel _data = Parcel.obtain();
                try {
                    // The token must be written first because Stub.onTransact calls
                    // enforceInterface before reading any argument.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Writes a marker of 1 followed by the state, or a lone 0 marker when state is
                    // null.
                    _Parcel.writeTypedObject(_data, state, 0);
                    // FLAG_ONEWAY with a null reply parcel makes transact return without waiting
                    // for the client. Exceptions thrown inside the client's handler are not
                    // returned to this caller.
                    this.mRemote.transact(Stub.TRANSACTION_onConnectionStateUpdate, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Send glass events to all clients
             * 
             * @param event
             *            glass event
             */
            @Override
            public void onGlassEvent(GlassEvent event) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, event, 0);
                    this.mRemote.transact(Stub.TRANSACTION_onGlassEvent, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Send the information of glass to the client.
             * 
             * @param info
             *            glass's information
             */
            @Override
            public void onDeviceInfo(DeviceInfo info) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, info, 0);
                    this.mRemote.transact(Stub.TRANSACTION_onDeviceInfo, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Send tts events to all clients
             * 
             * @param event
             *            synthesis event
             */
            @Override
            public void onTextSpoken(SynthesisEvent event) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, event, 0);
                    this.mRemote.transact(Stub.TRANSACTION_onTextSpoken, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Send key event to all clients
             * 
             * @param event
             *            key event
             */
            @Override
            public void onKeyEvent(KeyEvent event) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, event, 0);
                    this.mRemote.transact(Stub.TRANSACTION_onKeyEvent, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Send live stream frame
             * 
             * @param frameData
             *            frame data in byte array format
             * @param frameInfo
             *            frame information
             */
            @Override
            public void onVideoFrame(byte[] frameData, FrameInfo frameInfo) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeByteArray(frameData);
                    _Parcel.writeTypedObject(_data, frameInfo, 0);
                    this.mRemote.transact(Stub.TRANSACTION_onVideoFrame, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Send audio stream frame
             * 
             * @param frameData
             *            frame data in byte array format
             * @param frameInfo
             *            frame information
             */
            @Override
            public void onAudioFrame(byte[] frameData, FrameInfo frameInfo)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The layout is identical to onVideoFrame, so only the transaction code tells
                    // the receiver whether the bytes are audio or video.
                    _data.writeByteArray(frameData);
                    _Parcel.writeTypedObject(_data, frameInfo, 0);
                    this.mRemote.transact(Stub.TRANSACTION_onAudioFrame, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onImageCaptureResult(CaptureEvent event, ImagePayload payload)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, event, 0);
                    // The payload follows the event, each with its own marker, matching the two
                    // reads in Stub.onTransact.
                    _Parcel.writeTypedObject(_data, payload, 0);
                    this.mRemote.transact(Stub.TRANSACTION_onImageCaptureResult, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onTranscribed(TranscribedEvent event, String text)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, event, 0);
                    // writeString carries null as well as text, so a null transcript arrives as
                    // null.
                    _data.writeString(text);
                    this.mRemote.transact(Stub.TRANSACTION_onTranscribed, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onVideoStreamingEvent(StreamingEvent event) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, event, 0);
                    this.mRemote.transact(Stub.TRANSACTION_onVideoStreamingEvent, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onAudioStreamingEvent(StreamingEvent event) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // This call shares StreamingEvent with onVideoStreamingEvent, so the
                    // transaction code alone distinguishes audio streaming events from video ones.
                    _Parcel.writeTypedObject(_data, event, 0);
                    this.mRemote.transact(Stub.TRANSACTION_onAudioStreamingEvent, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /** Send communication state to all clients */
    public void onConnectionStateUpdate(ConnectionState state) throws RemoteException;

    /** Send glass events to all clients */
    public void onGlassEvent(GlassEvent event) throws RemoteException;

    /** Send device information to client */
    public void onDeviceInfo(DeviceInfo info) throws RemoteException;

    /** Send TTS events to all clients */
    public void onTextSpoken(SynthesisEvent synthesisEvent) throws RemoteException;

    /** Send hardware button events to all clients */
    public void onKeyEvent(KeyEvent keyEvent) throws RemoteException;

    /** Send live stream frame */
    public void onVideoFrame(byte[] data, FrameInfo frameInfo) throws RemoteException;

    /** Send audio frame */
    public void onAudioFrame(byte[] data, FrameInfo frameInfo) throws RemoteException;

    /** Send capture result to all clients */
    public void onImageCaptureResult(CaptureEvent captureEvent, ImagePayload imagePayload)
            throws RemoteException;

    /** Send transcribed text to the client */
    public void onTranscribed(TranscribedEvent event, String text) throws RemoteException;

    /** Send video streaming events to client */
    public void onVideoStreamingEvent(StreamingEvent event) throws RemoteException;

    /** Send audio streaming events to client */
    public void onAudioStreamingEvent(StreamingEvent event) throws RemoteException;

    /**
     * Handlers that ignore every event, which a client can subclass to override only the callbacks
     * it needs.
     */
    public static class Default implements IViveGlassClientCallback
    {
        /** Send communication state to all clients */
        @Override
        public void onConnectionStateUpdate(ConnectionState state) throws RemoteException
        {
        }

        /** Send glass events to all clients */
        @Override
        public void onGlassEvent(GlassEvent event) throws RemoteException
        {
        }

        /** Send device information to client */
        @Override
        public void onDeviceInfo(DeviceInfo info) throws RemoteException
        {
        }

        /** Send TTS events to all clients */
        @Override
        public void onTextSpoken(SynthesisEvent synthesisEvent) throws RemoteException
        {
        }

        /** Send hardware button events to all clients */
        @Override
        public void onKeyEvent(KeyEvent keyEvent) throws RemoteException
        {
        }

        /** Send live stream frame */
        @Override
        public void onVideoFrame(byte[] data, FrameInfo frameInfo) throws RemoteException
        {
        }

        /** Send audio frame */
        @Override
        public void onAudioFrame(byte[] data, FrameInfo frameInfo) throws RemoteException
        {
        }

        /** Send capture result to all clients */
        @Override
        public void onImageCaptureResult(CaptureEvent captureEvent, ImagePayload imagePayload)
                throws RemoteException
        {
        }

        /** Send transcribed text to the client */
        @Override
        public void onTranscribed(TranscribedEvent state, String seq) throws RemoteException
        {
        }

        /** Send video streaming events to client */
        @Override
        public void onVideoStreamingEvent(StreamingEvent state) throws RemoteException
        {
        }

        /** Send audio streaming events to client */
        @Override
        public void onAudioStreamingEvent(StreamingEvent state) throws RemoteException
        {
        }

        @Override
        public IBinder asBinder()
        {
            // No Binder backs this object, so it works only as a local Java callback and cannot be
            // passed to another process.
            return null;
        }
    }

    /**
     * Presence-marker framing shared by Stub and Proxy: an int 1 followed by the object's fields,
     * or a lone int 0 for null.
     */
    class _Parcel
    {
        private static <T> T readTypedObject(Parcel data, Parcelable.Creator<T> c)
        {
            // A zero marker yields null without touching the Creator. Any non-zero marker lets the
            // Creator read the object's fields from the current position.
            return ((data.readInt() != 0) ? c.createFromParcel(data) : null);
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int flags)
        {
            // flags is passed through to writeToParcel unchanged, and every caller in this
            // interface passes 0.
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
