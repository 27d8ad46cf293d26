/* **************************************************************************
 * jperflib - native layer of com.sap.bc.krn.perf.PerfTimes
 * - microsecond wall-clock, steady and CPU timers
 * - infos about the library for the version check in checkNativeLayer()
 * **************************************************************************
 */
#include <jni.h>
#include <time.h>

#define JPERFLIB_VERSION      3        /* must equal PerfTimes.PerfTimesVersion */
#define JPERFLIB_VERSION_DATE 20261217 /* yyyymmdd */
#define JPERFLIB_RELEASE_NO   1

#if defined(__x86_64__)
#define JPERFLIB_SYSTEM_ID    1        /* Linux x86_64 */
#elif defined(__aarch64__)
#define JPERFLIB_SYSTEM_ID    2        /* Linux aarch64 */
#else
#define JPERFLIB_SYSTEM_ID    0        /* other */
#endif

#ifdef UNICODE
#define JPERFLIB_UNICODE      1
#else
#define JPERFLIB_UNICODE      0
#endif

#ifdef CLOCK_THREAD_CPUTIME_ID
#define JPERFLIB_CPU_CLOCK    CLOCK_THREAD_CPUTIME_ID
#define JPERFLIB_CPU_PER_THREAD JNI_TRUE
#else
#define JPERFLIB_CPU_CLOCK    CLOCK_PROCESS_CPUTIME_ID
#define JPERFLIB_CPU_PER_THREAD JNI_FALSE
#endif

static jint startTime = 0;             /* seconds since the epoch, set by init() */

/* reads clock id in microseconds */
static jlong clockUs(clockid_t id)
{
  struct timespec ts;
  clock_gettime(id, &ts);
  return (jlong)ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

JNIEXPORT jint JNICALL Java_com_sap_bc_krn_perf_PerfTimes_init(JNIEnv *env, jclass cls)
{
  startTime = (jint)time(NULL);
  return 0;
}

/* infoType 0..7 as read by checkNativeLayer(), -1 for any other */
JNIEXPORT jint JNICALL Java_com_sap_bc_krn_perf_PerfTimes_nativeInfo(JNIEnv *env, jobject self, jint infoType)
{
  switch (infoType)
  {
    case 0: return JPERFLIB_VERSION;
    case 1: return JPERFLIB_SYSTEM_ID;
    case 2: return (jint)(sizeof(void *) * 8);
    case 3: return JPERFLIB_UNICODE;
    case 4: return JPERFLIB_VERSION_DATE;
    case 5: return JPERFLIB_RELEASE_NO;
    case 6: return 1;                  /* only reentrant clock calls: thread-safe */
    case 7: return startTime;
    default: return -1;
  }
}

/* wall clock, on the epoch of System.currentTimeMillis()*1000 */
JNIEXPORT jlong JNICALL Java_com_sap_bc_krn_perf_PerfTimes_getStampUs(JNIEnv *env, jobject self)
{
  return clockUs(CLOCK_REALTIME);
}

JNIEXPORT jlong JNICALL Java_com_sap_bc_krn_perf_PerfTimes_getDeltaUs(JNIEnv *env, jobject self, jlong stamp)
{
  return clockUs(CLOCK_REALTIME) - stamp;
}

JNIEXPORT jlong JNICALL Java_com_sap_bc_krn_perf_PerfTimes_getDelta2Us(JNIEnv *env, jobject self, jlong stamp1, jlong stamp2)
{
  return stamp2 - stamp1;
}

/* steady clock, not moved by changes of the system time */
JNIEXPORT jlong JNICALL Java_com_sap_bc_krn_perf_PerfTimes_elapsed(JNIEnv *env, jobject self)
{
  return clockUs(CLOCK_MONOTONIC);
}

JNIEXPORT jlong JNICALL Java_com_sap_bc_krn_perf_PerfTimes_cpuTimeUs(JNIEnv *env, jobject self)
{
  return clockUs(JPERFLIB_CPU_CLOCK);
}

JNIEXPORT jboolean JNICALL Java_com_sap_bc_krn_perf_PerfTimes_cpuTimePerThread(JNIEnv *env, jobject self)
{
  return JPERFLIB_CPU_PER_THREAD;
}
