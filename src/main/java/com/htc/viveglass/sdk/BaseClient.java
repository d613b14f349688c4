/*
 * Binds to a remote Android service found through an intent action and calls its AIDL interface by
 * reflection, naming each method as a string. The constructor maps every method of the interface
 * class named by mTargetInterface to an Action. connect() resolves the action to an explicit
 * intent and binds through ThreadHelper.postToFront, and onServiceConnected turns the binder into
 * the interface through its nested Stub.asInterface. Calls made through run() go to a background
 * thread and are queued while no service is held, then replayed by connectGlass(). The runAnd*
 * methods call synchronously under mLock and return a default value when unbound.
 */
package com.htc.viveglass.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.htc.viveglass.sdk.client.ViveGlassClientCallback;

import java.io.FileDescriptor;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

class BaseClient {

    /**
     * Callback given to connect(); onDisconnected() clears it, so each reader copies it into a
     * local before checking it and posting to the background thread.
     */
    private ViveGlassClientCallback mUpCallback;

    protected final static boolean isDebug = true;

    /**
     * Method annotation kept at runtime, carrying a list of permission names.
     */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    @interface Permissions {
        String[] value();
    }

    /**
     * Marker read at runtime by shouldCheckCertificate, on the method that findMethod locates in
     * this object's class.
     */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    @interface RequireCertificate {}

    /**
     * Set by connectGlass() so the listener is registered only once per binding; a service
     * disconnect, binding death and onDisconnected() reset it, so the next binding registers it
     * again.
     */
    private boolean isSetListener = false ;
    /**
     * Holds the object returned by Stub.asInterface; null means unbound, which makes _run queue
     * calls and the runAnd* methods return their defaults.
     */
    private final AtomicReference<Object> mServiceRef = new AtomicReference<>();
    protected final Object mLock = new Object();
    /**
     * True from a successful bindService until a connection callback arrives; connect(Context,
     * ServiceConnection) returns early while it is set.
     */
    private boolean mBounding = false;
    /**
     * Client-side lifecycle: connect() starts only from DISCONNECTED and disconnect() only from
     * CONNECTED; CONNECTED is set only by onConnected(), and DISCONNECTED by onDisconnected() or
     * onBindFailed().
     */
    private enum ConnectState{
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }
    /**
     * True after bindService succeeds; onDisconnected() clears it with compare-and-set so
     * unbindService is called at most once, and onBindingDied clears it without unbinding.
     */
    private final AtomicReference<Boolean> mIsBindRef = new AtomicReference<>(false);
    private final AtomicReference<ConnectState> mConnectStateRef = new AtomicReference<>(ConnectState.DISCONNECTED);
    /**
     * Actions that _run received while no service was held, guarded by mLock and drained first-in
     * first-out by connectGlass().
     */
    private final LinkedList<Action> runningQueue = new LinkedList<>();
    private final Set<Thread> threads = new HashSet<>();

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected()");
            // Holding mLock here keeps _run from adding to the queue while connectGlass() drains
            // it.
            synchronized (mLock){
                mBounding = false;
                try {
                    // Resolve the AIDL Stub class and turn the binder into the service interface
                    Class<?> AIDLClass = Class.forName(mTargetInterface);
                    // get() throws if the interface has no nested Stub class; the catch then only
                    // logs, leaving the service null and mBounding false.
                    Class<?> stub =Arrays.stream(AIDLClass.getDeclaredClasses())
                            .filter(c -> c.getSimpleName().equals("Stub"))
                            .findFirst()
                            .get();

                    Method asInterface = stub.getMethod("asInterface", IBinder.class);
                    Object mService = asInterface.invoke(null, service);
                    // requireNonNull turns a null asInterface result into an exception, so
                    // mServiceRef is set only to a real object.
                    mServiceRef.set(Objects.requireNonNull(mService));
                    connectGlass();
                } catch (Exception e) {
                    Log.i(TAG, "mConnection onServiceConnected() failed " + e);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "mConnection onServiceDisconnected()");
            synchronized (mLock){
                mServiceRef.getAndSet(null);
                mBounding = false;
                isSetListener = false;
            }
            final ViveGlassClientCallback cb = mUpCallback;
            if(cb!=null) {
                ThreadHelper.postToBackGround(() -> cb.onConnectionStateChanged(ConnectionState.ERROR));
            }
        }

        @Override
        public void onBindingDied(ComponentName name) {
            Log.i(TAG, "mConnection onBindingDied()");
            mIsBindRef.set(false);
            synchronized (mLock){
                mServiceRef.getAndSet(null);
                mBounding = false;
                isSetListener = false;
            }
            final ViveGlassClientCallback cb = mUpCallback;
            if(cb!=null) {
                ThreadHelper.postToBackGround(() -> cb.onConnectionStateChanged(ConnectionState.ERROR));
            }
        }
    };

    protected final Context mContext;

    protected final String TAG;
    public final String mTargetAction;
    /**
     * Fully qualified AIDL interface name, loaded with Class.forName both in the constructor and
     * when the service connects.
     */
    private final String mTargetInterface;
    /**
     * Handed to the service's method named connect by setNotificationListener each time a binding
     * is set up.
     */
    private IViveGlassClientCallback.Stub mListener;
    public Object getService(){return mServiceRef.get();}

    /**
     * Built once by the constructor and stays unset if the interface class cannot be loaded.
     */
    private Map<String, Action> mMethods;  //key; method name ; value: Action
    public BaseClient(Context context, String TAG, String mTargetAction, String mTargetInterface, IViveGlassClientCallback.Stub listener) {
        this.mListener = listener;
        // Only the application context is kept, so a short-lived context passed in is not held by
        // the client.
        this.mContext = context.getApplicationContext();
        this.TAG = TAG;
        this.mTargetAction = mTargetAction;
        this.mTargetInterface = mTargetInterface;

        try {
            final Class<?> itf = Class.forName(mTargetInterface);
            // Keyed by method name, so overloads are not supported: toMap throws
            // IllegalStateException on a duplicate name, and only ClassNotFoundException is caught
            // here.
            mMethods = Arrays.stream(itf.getMethods())
                    .distinct()
                    .map(Action::new)
                    .collect(Collectors.toMap(Action::getMethod, Function.identity()));

            Log.i(TAG, "mMethods size " + mMethods.size());
            mMethods.keySet().stream().forEach(m -> Log.i(TAG, "mMethods method " + m));

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the call that moves the state from DISCONNECTED to CONNECTING stores the callback and
     * binds; a call while connecting or connected is logged and ignored, and the first callback is
     * kept.
     */
    public void connect(ViveGlassClientCallback mUpCallback) {

        if (mConnectStateRef.compareAndSet(ConnectState.DISCONNECTED, ConnectState.CONNECTING)){
            this.mUpCallback = mUpCallback;
            connect(mContext, mConnection);
        } else {
            Log.e(TAG, "connect() skipped, already connecting or connected");
        }
    }

    /**
     * Moves CONNECTED to DISCONNECTING and calls the service's method named disconnect on the
     * background thread; the state reaches DISCONNECTED only when onDisconnected() runs.
     */
    public void disconnect(){
        if (mConnectStateRef.compareAndSet(ConnectState.CONNECTED, ConnectState.DISCONNECTING)){
            run("disconnect");
        } else {
            Log.d(TAG, "disconnect() skipped, not connected");
        }
    }

    public boolean isConnectable() {
        // 是否可以發起新連線（未連線或已中斷）
        return mConnectStateRef.get() == ConnectState.DISCONNECTED;
    }

    public boolean isConnected() {
        // 是否已經成功連線
        return mConnectStateRef.get() == ConnectState.CONNECTED;
    }
    
    /**
     * Android requires an explicit intent for bindService, so this queries the services that
     * handle the action and takes the first match's package and class; it returns null when
     * nothing matches.
     */
    public static Intent getExplicitIntent(Context context, String action) {
        PackageManager pm = context.getPackageManager();
        Intent implicitIntent = new Intent(action);
        List<ResolveInfo> resolveInfos = pm.queryIntentServices(implicitIntent, 0);
        
        if (resolveInfos != null && !resolveInfos.isEmpty()) {
            ResolveInfo resolveInfo = resolveInfos.get(0); // 取第一個 match
            String packageName = resolveInfo.serviceInfo.packageName;
            String className = resolveInfo.serviceInfo.name;
            
            Log.d("ServiceUtils", "Found service: " + packageName + "/" + className);

            ComponentName component = new ComponentName(packageName, className);
            Intent explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);
            return explicitIntent;
        } else {
            Log.e("ServiceUtils", "No service found for action: " + action);
            return null;
        }
    }

    /**
     * Returns early when a service is already held or a bind is pending. Otherwise it binds inside
     * the task posted through ThreadHelper.postToFront, where both a false result and an exception
     * lead to onBindFailed.
     */
    private void connect(Context context, ServiceConnection serviceConnection)
    {
        if(mServiceRef.get()!=null) {
            Log.d(TAG, "connect() already");
            return;
        }
        if(mBounding) {
            Log.d(TAG, "connect() connecting");
            return;
        }

        Log.d(TAG, "connect()");

        ThreadHelper.postToFront(()-> {
            Intent serviceIntent;
            try {
                Log.d(TAG, "connect() 1");
                serviceIntent = getExplicitIntent(context, mTargetAction);
                Log.d(TAG, "connect() 2");
                Log.d(TAG, "connect() 3");
                boolean bindService;
                // BIND_ALLOW_ACTIVITY_STARTS exists only from API 34, so older versions bind with
                // BIND_AUTO_CREATE alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    Log.d(TAG, "connect() 4");
                    bindService = context.bindService(serviceIntent, serviceConnection, Context.BIND_ALLOW_ACTIVITY_STARTS | Context.BIND_AUTO_CREATE);
                }
                else {
                    Log.d(TAG, "connect() 5");
                    bindService = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                if (bindService) {
                    // A true result means the system will later call mConnection, whose callbacks
                    // clear mBounding again.
                    mBounding = true;
                    mIsBindRef.set(true);
                } else {
                    onBindFailed();
                }
                Log.d(TAG, "connect() 6 bindService " + bindService);
            } catch (Exception e) {
                Log.w(TAG, "connect mService: failed, "+ e);
                onBindFailed();
            }
        }, "");



    }



    /**
     * Resets the state to DISCONNECTED so connect() can be tried again, and reports ERROR to the
     * callback on the background thread.
     */
    private void onBindFailed() {
        mConnectStateRef.set(ConnectState.DISCONNECTED);
        final ViveGlassClientCallback cb = mUpCallback;
        if (cb != null) {
            ThreadHelper.postToBackGround(() -> cb.onConnectionStateChanged(ConnectionState.ERROR));
        }
    }

    /**
     * Replays a queued Action through run(), so it is posted again and checked against the service
     * under mLock.
     */
    private void runAfter(Action action){
        Log.i(TAG, "runAfter("+action.method+","+ Arrays.toString(action.parameters)+")");
        run(action.method, action.parameters);
    }

    /**
     * Calls the interface method named connect with the listener as its only argument; this is the
     * service's method, not this class's connect.
     */
    private void setNotificationListener(IViveGlassClientCallback listener){
        Log.i(TAG, "setNotificationListener()++");
        run("connect", listener);
        Log.i(TAG, "setNotificationListener()--");
    }
    /**
     * Fire-and-forget: the call runs on the background thread and any return value is dropped.
     */
    public void run(String methodName, Object... parameters)
    {
        ThreadHelper.postToBackGround(()-> {
            _run(methodName, parameters);
        });
    }

    /**
     * Looks up the Action template by name, copies it, then under mLock either queues the copy or
     * invokes it at once. Unknown names are skipped and invocation errors are only logged.
     */
    public void _run(String methodName, Object... parameters)
    {
        Log.i(TAG, "_run ("+methodName+")++");
        Action action =  null;
        if((action = getAction(methodName))==null)
        {
            Log.w(TAG, "_run ("+methodName+") skip no action");
            return;
        }
        // Each call gets its own Action, so a queued call keeps its own parameters
        action = new Action(action.method, action.parameterClasses, action.returnType);
        // A null varargs array keeps whatever parameters the copied Action was built with.
        if(parameters!=null) {
            action.parameters = parameters;
        }

        synchronized (mLock) {
            if (getService() == null) {
                // Queued until the service is bound, then replayed in connectGlass()
                Log.w(TAG, "run(" + methodName + ") delay ");
                runningQueue.add(action);
                return;
            } else {
                Log.i(TAG, "run(" + methodName + ")");
                try {
                    Object service = getService();
                    // The service method is found on the runtime class by name and the Action's
                    // declared parameter classes, so those classes must match the interface
                    // signature exactly.
                    service.getClass().getMethod(action.getMethod(),action.getParametersClass()).invoke(service, action.parameters);
                } catch (Exception e) {
                    Log.i(TAG, "_run ("+methodName+")failed e= " + e);
                }
            }
        }
        Log.i(TAG, "_run ("+methodName+")--");
    }



    /**
     * Calls the service synchronously while holding mLock and returns its int result; it returns 0
     * for an unknown name, no service, a failed call or a null result. Calls made while unbound
     * are dropped here, not queued as in _run.
     */
    public int runAndInt(String methodName, Object... parameters)
    {
        Action action =  null;
        if((action = getAction(methodName))==null)
        {
            Log.w(TAG, "runAndInt ("+methodName+") skip no action");
            return 0;
        }
        action.parameters = parameters;

        int ret = 0;
        synchronized (mLock) {
            if (getService() == null) {
                return ret;
            } else {
                try {
                    Class<?> clz = getService().getClass();
                    Object service = getService();
                    Method m = clz.getMethod(action.getMethod(), action.getParametersClass());
                    Object rlt = m.invoke(service, parameters);
                    if (rlt != null) {
                        ret = (int) rlt;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "runAndInt() failed e= " + e);
                }
            }
        }
        return ret;
    }

    /**
     * Same pattern as runAndInt with 0L as the default; the cast to long unboxes through Long, so
     * if the service returned an Integer the ClassCastException is caught and 0 is returned.
     */
    public long runAndLong(String methodName, Object... parameters)
    {
        Action action;
        if((action = getAction(methodName))==null)
        {
            Log.w(TAG, "runAndLong ("+methodName+") skip no action");
            return 0;
        }
        action.parameters = parameters;

        long ret = 0;
        synchronized (mLock) {
            if (getService() == null) {
                return ret;
            } else {
                try {
                    Class<?> clz = getService().getClass();
                    Object service = getService();
                    Method m = clz.getMethod(action.getMethod(), action.getParametersClass());
                    Object rlt = m.invoke(service, parameters);
                    if (rlt != null) {
                        ret = (long) rlt;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "runAndInt() failed e= " + e);
                }
            }
        }
        return ret;
    }

    /**
     * Same pattern as runAndInt; false covers an unknown name, no service, a failed call and a
     * null result.
     */
    public boolean runAndBoolean(String methodName, Object... parameters)
    {
        Action action =  null;
        if((action = getAction(methodName))==null)
        {
            Log.w(TAG, "runAndBoolean ("+methodName+") skip no action");
            return false;
        }
        action.parameters = parameters;

        boolean ret = false;
        synchronized (mLock) {
            if (getService() == null) {
                return ret;
            } else {
                try {
                    Class<?> clz = getService().getClass();
                    Object service = getService();
                    Method m = clz.getMethod(action.getMethod(), action.getParametersClass());
                    Object rlt = m.invoke(service, parameters);
                    if (rlt != null) {
                        ret = (boolean) rlt;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "runAndBoolean() failed e= " + e);
                }
            }
        }
        return ret;
    }

    /**
     * Returns an empty string on an unknown name, no service or a failed call, but a null returned
     * by the service comes back as null.
     */
    public String runAndString(String methodName, Object... parameters)
    {
        Log.i(TAG, "runAndString("+methodName+")++");
        Action action =  null;
        if((action = getAction(methodName))==null)
        {
            Log.w(TAG, "runAndString ("+methodName+") skip no action");
            return "";
        }

        String ret = "";
        synchronized (mLock) {
            if (getService() == null) {
                return ret;
            } else {
                try {
                    Object service = getService();
                    Class<?> clz = service.getClass();
                    Method method = clz.getMethod(action.getMethod(), action.getParametersClass());
                    // findMethod searches this object's runtime class, so annotations are read
                    // from the method whose name and parameters accept these arguments there, not
                    // from the service interface.
                    shouldCheckCertificate(findMethod(this.getClass(), methodName, parameters));
                    checkCallingPermission(findMethod(this.getClass(), methodName, parameters));
                    ret = (String) method.invoke(service, parameters);
                } catch (Exception e) {
                    Log.e(TAG, "runAndString() failed e= " + e);
                }
            }
        }
        Log.i(TAG, "runAndString("+methodName+")--");
        return ret;
    }

    /**
     * Returns the raw result object; null covers every failure case as well as a null result.
     */
    public Object runAndObject(String methodName, Object... parameters) {
        Object ret = null;
        Action action = null;
        if((action = getAction(methodName))==null)
        {
            Log.w(TAG, "runAndObject ("+methodName+") skip no action");
            return null;
        }
        action.parameters = parameters;

        synchronized (mLock) {
            if (getService() == null) {
                return ret;
            } else {
                try {
                    Class<?> clz = getService().getClass();
                    Object service = getService();
                    Method m = clz.getMethod(action.getMethod(), action.getParametersClass());
                    Object rlt = m.invoke(service, parameters);
                    if (rlt != null) {
                        ret = rlt;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "runAndObject() failed e= " + e);
                }
            }
        }
        return ret;
    }

    /**
     * Starts with an empty Bundle, which is returned on an unknown name, no service or a failed
     * call; a null result from the service replaces it with null.
     */
    public Bundle runAndBundle(String methodName, Object... parameters)
    {
        Log.i(TAG, "runAndBundle()");
        Bundle ret = new Bundle();
        Action action =  null;
        if((action = getAction(methodName))==null)
        {
            Log.w(TAG, "runAndBundle ("+methodName+") skip no action");
            return ret;
        }

        synchronized (mLock) {
            if (getService() == null) {
                return ret;
            } else {
                try {
                    Object service = getService();
                    Class<?> clz = service.getClass();
                    Method method = clz.getMethod(action.getMethod(), action.getParametersClass());
                    ret = (Bundle) method.invoke(service, parameters);
                } catch (Exception e) {
                    Log.e(TAG, "runAndBundle() failed e= " + e);
                }
            }
        }
        return ret;
    }

    /**
     * Returns a new, unopened FileDescriptor when no service is held or the lookup or call fails
     * inside the try; a null result replaces it with null.
     */
    public FileDescriptor runAndFileDescriptor(String methodName, Object... parameters)
    {
        Log.i(TAG, "runAndBundle()");
        Action action =  null;
        action = getAction(methodName);
        FileDescriptor ret = new FileDescriptor();
        synchronized (mLock) {
            if (getService() == null) {
                return ret;
            } else {
                try {
                    Object service = getService();
                    Class<?> clz = service.getClass();
                    Method method = clz.getMethod(action.getMethod(), action.getParametersClass());
                    ret = (FileDescriptor) method.invoke(service, parameters);
                } catch (Exception e) {
                    Log.e(TAG, "runAndFileDescriptor() failed e= " + e);
                }
            }
        }
        return ret;
    }

    /**
     * Returns the shared Action template for a name, or null if the interface has no method of
     * that name.
     */
    private Action getAction(String methodName){
        return mMethods.get(methodName);
    }

    /**
     * Runs inside onServiceConnected with mLock held: it reports CONNECTING, registers the
     * listener once per binding and replays queued calls in the order they arrived.
     */
    private void connectGlass(){
        Log.i(TAG, "connectGlass()++");
        // Reported before the service's connect, so its CONNECTED answer comes after.
        final ViveGlassClientCallback cb = mUpCallback;
        if(cb!=null) {
            ThreadHelper.postToBackGround(()-> cb.onConnectionStateChanged(ConnectionState.CONNECTING));
        }
        if(!isSetListener) {
            isSetListener = true;
            setNotificationListener(mListener);
        }
        // Each action is reposted through run() rather than invoked here, so it executes after
        // mLock is released, when the service is already set.
        while(!runningQueue.isEmpty()){
            final Action action = runningQueue.pop();
            runAfter(action);
        }

        Log.i(TAG, "connectGlass()--");
    }

    /**
     * The only place the state becomes CONNECTED; disconnect() does nothing until this has run.
     */
    public void onConnected(){
        mConnectStateRef.set(ConnectState.CONNECTED);
    }

    /**
     * Resets the state and drops the callback, then unbinds only if mIsBindRef was still true, so
     * repeated calls or a call after onBindingDied do not unbind twice; any exception is ignored.
     */
    public void onDisconnected(){
        Log.i(TAG, "onDisconnected()++ "+this.hashCode());
        try {
            mConnectStateRef.set(ConnectState.DISCONNECTED);
            mUpCallback = null;
            if (mIsBindRef.compareAndSet(true, false)) {
                mContext.unbindService(mConnection);
            }

            mServiceRef.getAndSet(null);
            isSetListener = false;
        }catch (Exception e){
        }

        Log.i(TAG, "onDisconnected()--");
    }


    /**
     * Returns the first method declared directly on target, with inherited ones excluded, whose
     * name matches and whose parameter count and types accept the arguments' runtime classes, or
     * null. A primitive parameter never matches a boxed argument:
     * int.class.isAssignableFrom(Integer.class) is false.
     */
    private Method findMethod(final Class<?> target, final String methodName, final Object... inputObjs) {
        for (Method m : target.getDeclaredMethods()) {
            if (m.getName().equals(methodName)) {
                final Class<?>[] paramTypes = m.getParameterTypes();
                if (paramTypes.length == inputObjs.length) {
                    boolean sameParamsCount = true;
                    for (int i = 0; i < paramTypes.length; i++) {
                        if (!paramTypes[i].isAssignableFrom(inputObjs[i].getClass())) {
                            sameParamsCount = false;
                            break;
                        }
                    }
                    if (sameParamsCount) {
                        Log.i(TAG, "findMethod "+m.getName());
                        return m;
                    }
                }
            }
        }
        Log.i(TAG, "findMethod "+methodName+" failed");
        return null;
    }

    /**
     * True only when a method was found and it carries RequireCertificate.
     */
    private boolean shouldCheckCertificate(final Method method) {
        if (method != null) {
            return method.getAnnotation(BaseClient.RequireCertificate.class) != null;
        } else {
            return false;
        }
    }
    private void checkCallingPermission(final Method method) throws SecurityException {
    }

}
