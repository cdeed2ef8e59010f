/*
 * Java handle to the native engine and the source of every service handle. getInstance wraps the
 * native instance without ownership, and each service getter also returns an unowned wrapper, so
 * none of them frees native memory. The static setters for the Android context and the executor
 * need no instance. All other methods pass this wrapper's native address to enginesdkJNI.
 */
package com.evrizo.engine;

public class Engine {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;
  
  protected Engine(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public static void setAndroidContext(Object context)
  {
    // This overload takes a plain Object and delegates to enginesdk, not straight to enginesdkJNI.
    enginesdk.setAndroidContext(context);
  }
  
  public synchronized void delete()
  {
    // An unowned handle, as getInstance returns, falls through to zeroing the address.
    if (swigCPtr != 0L)
    {
      if (swigCMemOwn)
      {
        swigCMemOwn = false;
        // The flag is cleared before throwing and the address is kept. On a second call, the
        // address is zeroed without an exception.
        throw new UnsupportedOperationException("C++ destructor does not have public access");
      }
      swigCPtr = 0L;
    }
  }
  
  public static void setAndroidContext(SWIGTYPE_p_void env, SWIGTYPE_p_void cls, SWIGTYPE_p_void context)
  {
    // Passes the address of each wrapper to the native setter.
    enginesdkJNI.Engine_setAndroidContext(SWIGTYPE_p_void.getCPtr(env), SWIGTYPE_p_void.getCPtr(cls), SWIGTYPE_p_void.getCPtr(context));
  }
  
  protected static long getCPtr(Engine obj)
  {
    return obj == null ? 0L : obj.swigCPtr;
  }
  
  public static Engine getInstance()
  {
    // Each call builds a fresh unowned wrapper, so deleting one only clears that wrapper's own
    // address.
    return new Engine(enginesdkJNI.Engine_getInstance(), false);
  }
  
  public static void setExecutor(Executor executor)
  {
    // Static: the executor's address and reference go to native code without an engine instance.
    enginesdkJNI.Engine_setExecutor(Executor.getCPtr(executor), executor);
  }
  
  public void forceResume()
  {
    enginesdkJNI.Engine_forceResume(swigCPtr, this);
  }
  
  public CallService getCallService()
  {
    // Each service getter returns a new unowned wrapper, so calling delete on it never frees the
    // service.
    return new CallService(enginesdkJNI.Engine_getCallService(swigCPtr, this), false);
  }
  
  public ConferenceService getConferenceService()
  {
    return new ConferenceService(enginesdkJNI.Engine_getConferenceService(swigCPtr, this), false);
  }
  
  public Configuration getConfiguration()
  {
    return new Configuration(enginesdkJNI.Engine_getConfiguration(swigCPtr, this), false);
  }
  
  public ContactListService getContactListService()
  {
    return new ContactListService(enginesdkJNI.Engine_getContactListService(swigCPtr, this), false);
  }
  
  public DeviceActivationService getDeviceActivationService()
  {
    return new DeviceActivationService(enginesdkJNI.Engine_getDeviceActivationService(swigCPtr, this), false);
  }
  
  public DiversionMappingService getDiversionMappingService()
  {
    return new DiversionMappingService(enginesdkJNI.Engine_getDiversionMappingService(swigCPtr, this), false);
  }
  
  public DiversionService getDiversionService()
  {
    return new DiversionService(enginesdkJNI.Engine_getDiversionService(swigCPtr, this), false);
  }
  
  public KeepAliveService getKeepAliveService()
  {
    return new KeepAliveService(enginesdkJNI.Engine_getKeepAliveService(swigCPtr, this), false);
  }
  
  public NetworkService getNetworkService()
  {
    return new NetworkService(enginesdkJNI.Engine_getNetworkService(swigCPtr, this), false);
  }
  
  public PersonalContactService getPersonalContactService()
  {
    return new PersonalContactService(enginesdkJNI.Engine_getPersonalContactService(swigCPtr, this), false);
  }
  
  public PhoneLabelService getPhoneLabelService()
  {
    return new PhoneLabelService(enginesdkJNI.Engine_getPhoneLabelService(swigCPtr, this), false);
  }
  
  public Version getVersion()
  {
    return new Version(enginesdkJNI.Engine_getVersion(swigCPtr, this), false);
  }
  
  public boolean isLoggedIn()
  {
    // Both status checks ask native code each time rather than caching a value.
    return enginesdkJNI.Engine_isLoggedIn(swigCPtr, this);
  }
  
  public boolean isStarted()
  {
    return enginesdkJNI.Engine_isStarted(swigCPtr, this);
  }
  
  public void login(DeviceActivationInfo activationInfo)
  {
    // The activation info goes over as both its native address and its Java reference.
    enginesdkJNI.Engine_login(swigCPtr, this, DeviceActivationInfo.getCPtr(activationInfo), activationInfo);
  }
  
  public void logout()
  {
    enginesdkJNI.Engine_logout(swigCPtr, this);
  }
  
  public void resumeLogging()
  {
    enginesdkJNI.Engine_resumeLogging(swigCPtr, this);
  }
  
  public void setApiAccessStrategy(ApiAccessStrategy strategy)
  {
    // Each strategy and listener setter passes the object's address along with its Java reference.
    enginesdkJNI.Engine_setApiAccessStrategy(swigCPtr, this, ApiAccessStrategy.getCPtr(strategy), strategy);
  }
  
  public void setEngineListener(EngineListener listener)
  {
    enginesdkJNI.Engine_setEngineListener(swigCPtr, this, EngineListener.getCPtr(listener), listener);
  }
  
  public void setLoggerListener(LoggerListener listener)
  {
    enginesdkJNI.Engine_setLoggerListener(swigCPtr, this, LoggerListener.getCPtr(listener), listener);
  }
  
  public void setPathStrategy(PathStrategy pathStrategy)
  {
    enginesdkJNI.Engine_setPathStrategy(swigCPtr, this, PathStrategy.getCPtr(pathStrategy), pathStrategy);
  }
  
  public void setPersistenceStrategy(PersistenceStrategy persistenceStrategy)
  {
    enginesdkJNI.Engine_setPersistenceStrategy(swigCPtr, this, PersistenceStrategy.getCPtr(persistenceStrategy), persistenceStrategy);
  }
  
  public void start()
  {
    // start and stop act on the native engine through the stored address.
    enginesdkJNI.Engine_start(swigCPtr, this);
  }
  
  public void stop()
  {
    enginesdkJNI.Engine_stop(swigCPtr, this);
  }
  
  public void suspendLogging()
  {
    // Pairs with resumeLogging above. Both calls are forwarded to native code unchanged.
    enginesdkJNI.Engine_suspendLogging(swigCPtr, this);
  }
}
