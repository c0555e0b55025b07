/*
 * Stand-in for the Niagara host: the system entry point (types, station, services, homes, version).
 * The members below "host side" are how the stand-in station and Workbench set this state.
 */
package javax.baja.sys;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.license.LicenseManager;
import javax.baja.registry.Registry;
import javax.baja.registry.TypeInfo;
import javax.baja.util.IFuture;
import javax.baja.util.Version;

/**
 * Keeps process-wide host state in statics: a class-to-type cache filled from a lazily built
 * registry, the station with its started and steady-state flags, a service list and one daemon
 * thread for posted actions. startStation records the station, starts every service it holds and
 * then walks its components. stopStation stops the services in reverse order and clears that
 * state. Workbench threads see no station through getStation or isStation.
 */
public final class Sys
{
  private Sys() {}

  static final Logger LOG = Logger.getLogger("sys");

  private static final Map<Class<?>, Type> TYPES = new ConcurrentHashMap<>();
  private static volatile Registry registry;

  public static Type loadType(Class<?> cls)
  {
    Type t = TYPES.get(cls);
    if (t != null) return t;
    TypeInfo info = getRegistry().forClass(cls);
    return TYPES.computeIfAbsent(cls, c -> new Type(c, info.getModuleName(), info.getTypeName()));
  }

  public static Type getType(String spec) { return getRegistry().getType(spec).getType(); }

  public static Registry getRegistry()
  {
    Registry r = registry;
    if (r == null)
    {
      synchronized (Sys.class)
      {
        if (registry == null) registry = new Registry(Sys.class.getClassLoader());
        r = registry;
      }
    }
    return r;
  }

  /**
   * This stub always returns this fixed version, unlike Niagara, which reports the release
   * actually running.
   */
  public static Version getBajaVersion() { return new Version("4.13.0"); }

  public static LicenseManager getLicenseManager() { return LicenseManager.INSTANCE; }

////////////////////////////////////////////////////////////////
// Station
////////////////////////////////////////////////////////////////

  private static volatile BStation station;
  private static volatile File stationHome;
  private static volatile boolean stationStarted;
  private static volatile boolean steadyState;
  private static final ThreadLocal<Boolean> WORKBENCH = InheritableThreadLocal.withInitial(() -> Boolean.FALSE);

  /** The running station; null on a Workbench thread, as in a Workbench connected to the station. */
  public static BStation getStation() { return WORKBENCH.get() ? null : station; }

  /** The station this process runs or (on a Workbench thread) is connected to. */
  public static BStation getConnectedStation() { return station; }

  public static boolean isStation() { return !WORKBENCH.get() && station != null; }

  public static boolean isStationStarted() { return stationStarted; }

  public static boolean atSteadyState() { return steadyState; }

  public static File getStationHome() { return stationHome; }

  public static File getNiagaraHome() { return new File(System.getProperty("niagara.home", new File(System.getProperty("java.io.tmpdir"), "niagara").getPath())); }

  public static File getNiagaraUserHome() { return new File(System.getProperty("niagara.user.home", new File(getNiagaraHome(), "userhome").getPath())); }

  public static File getNiagaraSharedUserHome() { return new File(getNiagaraUserHome(), "shared"); }

  public static String getHostName()
  {
    try { return InetAddress.getLocalHost().getHostName(); }
    catch (Exception e) { return "localhost"; }
  }

  public static String getHostId() { return "Qnx-STANDIN-" + Integer.toHexString(getHostName().hashCode()).toUpperCase(); }

////////////////////////////////////////////////////////////////
// Services
////////////////////////////////////////////////////////////////

  private static final List<BIService> SERVICES = new CopyOnWriteArrayList<>();

  public static BComponent getService(Type type)
  {
    for (BIService s : SERVICES)
    {
      if (((BComponent)s).getType().is(type)) return (BComponent)s;
      for (Type t : s.getServiceTypes()) if (t.is(type)) return (BComponent)s;
    }
    throw new ServiceNotFoundException(type);
  }

  public static BComponent[] getServices(Type type)
  {
    List<BComponent> out = new ArrayList<>();
    for (BIService s : SERVICES) if (((BComponent)s).getType().is(type)) out.add((BComponent)s);
    return out.toArray(new BComponent[0]);
  }

  static void registerService(BIService s)
  {
    if (SERVICES.contains(s)) return;
    SERVICES.add(s);
    if (stationStarted)
    {
      try { s.serviceStarted(); }
      catch (Exception e) { LOG.log(Level.SEVERE, "serviceStarted failed: " + s.getType(), e); }
    }
  }

  static void unregisterService(BIService s)
  {
    if (!SERVICES.remove(s)) return;
    try { s.serviceStopped(); }
    catch (Exception e) { LOG.log(Level.SEVERE, "serviceStopped failed: " + s.getType(), e); }
  }

////////////////////////////////////////////////////////////////
// Threads
////////////////////////////////////////////////////////////////

  private static final ExecutorService ACTIONS = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "Station:Actions");
    t.setDaemon(true);
    return t;
  });

  static IFuture postAction(Callable<?> work)
  {
    java.util.concurrent.Future<?> f = ACTIONS.submit(() -> {
      try { return work.call(); }
      catch (Exception e) { LOG.log(Level.WARNING, "Posted action failed", e); throw e; }
    });
    return new IFuture()
    {
      @Override
      public boolean isComplete() { return f.isDone(); }

      @Override
      public Object waitFor(long timeout) throws Exception
      {
        try { return f.get(timeout, java.util.concurrent.TimeUnit.MILLISECONDS); }
        catch (java.util.concurrent.TimeoutException e) { return null; }
      }
    };
  }

////////////////////////////////////////////////////////////////
// Host side: used by the stand-in station boot and Workbench
////////////////////////////////////////////////////////////////

  /** Decodes the station folder's config.bog, mounts it and boots it. */
  public static BStation bootStation(File home) throws Exception
  {
    BStation s;
    try (javax.baja.io.ValueDocDecoder decoder = new javax.baja.io.ValueDocDecoder(new File(home, "config.bog")))
    {
      s = (BStation)decoder.decodeDocument();
    }
    s.mount(new javax.baja.space.BComponentSpace());
    startStation(s, home);
    return s;
  }

  /**
   * Boots a station as Niagara does: services registered, serviceStarted(), started() depth-first,
   * stationStarted(), then atSteadyState().
   */
  public static void startStation(BStation s, File home)
  {
    station = s;
    stationHome = home;
    collectServices(s);
    for (BIService svc : SERVICES)
    {
      try { svc.serviceStarted(); }
      catch (Exception e) { LOG.log(Level.SEVERE, "serviceStarted failed: " + svc.getType(), e); }
    }
    stationStarted = true;
    s.start();
    forEach(s, c -> { try { c.stationStarted(); } catch (Exception e) { LOG.log(Level.SEVERE, "stationStarted failed: " + c, e); } });
    steadyState = true;
    forEach(s, c -> { try { c.atSteadyState(); } catch (Exception e) { LOG.log(Level.SEVERE, "atSteadyState failed: " + c, e); } });
  }

  public static void stopStation()
  {
    BStation s = station;
    if (s == null) return;
    List<BIService> services = new ArrayList<>(SERVICES);
    java.util.Collections.reverse(services);
    for (BIService svc : services) unregisterService(svc);
    s.stop();
    SERVICES.clear();
    stationStarted = false;
    steadyState = false;
    station = null;
  }

  /** Marks the current thread (and threads it starts) as a Workbench thread. */
  public static void setWorkbenchThread(boolean workbench) { WORKBENCH.set(workbench); }

  private static void collectServices(BComponent c)
  {
    if (c instanceof BIService && !SERVICES.contains(c)) SERVICES.add((BIService)c);
    for (BComponent kid : c.getChildComponents()) collectServices(kid);
  }

  private static void forEach(BComponent c, java.util.function.Consumer<BComponent> f)
  {
    f.accept(c);
    for (BComponent kid : c.getChildComponents()) forEach(kid, f);
  }
}
