// The native library "ap": binds each native method of com.dorrovik.bee.lib.CLibAP to a SoundTouch
// object, kept in CLibAP.mContext. SoundTouch here works on float samples, so the 16-bit samples
// are converted both ways; sample counts are frames, as in CLibAP.
#include <jni.h>
#include <soundtouch/SoundTouch.h>
#include <vector>

using soundtouch::SoundTouch;
using soundtouch::SAMPLETYPE;

static jfieldID contextField(JNIEnv *env, jobject obj)
{
    return env->GetFieldID(env->GetObjectClass(obj), "mContext", "J");
}

static SoundTouch *st(JNIEnv *env, jobject obj)
{
    return reinterpret_cast<SoundTouch *>(env->GetLongField(obj, contextField(env, obj)));
}

#define AP(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_dorrovik_bee_lib_CLibAP_##name

AP(void, create)(JNIEnv *env, jobject obj)
{
    env->SetLongField(obj, contextField(env, obj), reinterpret_cast<jlong>(new SoundTouch()));
}

AP(void, destroy)(JNIEnv *env, jobject obj)
{
    delete st(env, obj);
    env->SetLongField(obj, contextField(env, obj), 0);
}

AP(void, setPitch)(JNIEnv *env, jobject obj, jfloat v) { st(env, obj)->setPitch(v); }
AP(void, setPitchOctaves)(JNIEnv *env, jobject obj, jfloat v) { st(env, obj)->setPitchOctaves(v); }
AP(void, setPitchSemiTones)(JNIEnv *env, jobject obj, jint v) { st(env, obj)->setPitchSemiTones((int) v); }
AP(void, setPitchSemiTonesf)(JNIEnv *env, jobject obj, jfloat v) { st(env, obj)->setPitchSemiTones((double) v); }
AP(void, setRate)(JNIEnv *env, jobject obj, jfloat v) { st(env, obj)->setRate(v); }
AP(void, setRateChange)(JNIEnv *env, jobject obj, jfloat v) { st(env, obj)->setRateChange(v); }
AP(void, setTempo)(JNIEnv *env, jobject obj, jfloat v) { st(env, obj)->setTempo(v); }
AP(void, setTempoChange)(JNIEnv *env, jobject obj, jfloat v) { st(env, obj)->setTempoChange(v); }
AP(void, setSampleRate)(JNIEnv *env, jobject obj, jint v) { st(env, obj)->setSampleRate(v); }
AP(void, flush)(JNIEnv *env, jobject obj) { st(env, obj)->flush(); }

AP(jboolean, setChannels)(JNIEnv *env, jobject obj, jint n)
{
    try {
        st(env, obj)->setChannels(n);
        return JNI_TRUE;
    } catch (...) {
        return JNI_FALSE;
    }
}

AP(jboolean, setSetting)(JNIEnv *env, jobject obj, jint id, jint value)
{
    return st(env, obj)->setSetting(id, value) ? JNI_TRUE : JNI_FALSE;
}

AP(jboolean, putSamples)(JNIEnv *env, jobject obj, jshortArray samples, jlong numSamples)
{
    SoundTouch *s = st(env, obj);
    jsize count = (jsize) numSamples * s->numChannels();
    if (count > env->GetArrayLength(samples)) count = env->GetArrayLength(samples);
    std::vector<SAMPLETYPE> in(count);
    jshort *data = env->GetShortArrayElements(samples, nullptr);
    for (jsize i = 0; i < count; i++) in[i] = (SAMPLETYPE) (data[i] / 32768.0);
    env->ReleaseShortArrayElements(samples, data, JNI_ABORT);
    s->putSamples(in.data(), count / s->numChannels());
    return JNI_TRUE;
}

AP(jlong, receiveSamples)(JNIEnv *env, jobject obj, jshortArray outBuffer, jlong maxSamples)
{
    SoundTouch *s = st(env, obj);
    jsize room = env->GetArrayLength(outBuffer) / s->numChannels();
    std::vector<SAMPLETYPE> out((maxSamples < room ? maxSamples : room) * s->numChannels());
    uint got = s->receiveSamples(out.data(), out.size() / s->numChannels());
    jsize count = got * s->numChannels();
    std::vector<jshort> data(count);
    for (jsize i = 0; i < count; i++) {
        double v = out[i] * 32768.0;
        data[i] = (jshort) (v > 32767 ? 32767 : (v < -32768 ? -32768 : v));
    }
    env->SetShortArrayRegion(outBuffer, 0, count, data.data());
    return got;
}
