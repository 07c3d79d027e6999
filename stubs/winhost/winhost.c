/*
 * Stands in for the Windows host: the natives of the libraries "winext" and "ctlpanel".
 * Each function hands its call, arguments unchanged, to the static method of the same name
 * and signature in the Java class winhost.Host, which does the work.
 * Built twice: with -DCTLPANEL it gives libctlpanel.so (control panel natives), without it
 * libwinext.so (all the others).
 */
#include <jni.h>

#define HOST jclass h = (*e)->FindClass(e, "winhost/Host"); if (h == NULL) return
#define M(name, sig) (*e)->GetStaticMethodID(e, h, name, sig)
#define INT(name, sig, ...) HOST 0; return (*e)->CallStaticIntMethod(e, h, M(name, sig), ##__VA_ARGS__)
#define BOOL(name, sig, ...) HOST 0; return (*e)->CallStaticBooleanMethod(e, h, M(name, sig), ##__VA_ARGS__)
#define VOID(name, sig, ...) HOST; (*e)->CallStaticVoidMethod(e, h, M(name, sig), ##__VA_ARGS__)
#define W(ret, name) JNIEXPORT ret JNICALL Java_adfilter_WinExt_##name
#define R(name) JNIEXPORT jint JNICALL Java_adfilter_RegKey_##name
#define S "Ljava/lang/String;"
#define B "[B"

#ifdef CTLPANEL

W(jint, OpenControlPanel)(JNIEnv *e, jclass c, jbyteArray a) { INT("OpenControlPanel", "(" B ")I", a); }
W(jint, StartUI)(JNIEnv *e, jclass c) { INT("StartUI", "()I"); }
W(void, SetInstallInfo)(JNIEnv *e, jclass c, jstring a, jstring b, jstring d, jstring f, jboolean g)
{ VOID("SetInstallInfo", "(" S S S S "Z)V", a, b, d, f, g); }

#else

W(jint, AddIcon)(JNIEnv *e, jclass c) { INT("AddIcon", "()I"); }
W(jint, RemoveIcon)(JNIEnv *e, jclass c) { INT("RemoveIcon", "()I"); }
W(jint, GetState)(JNIEnv *e, jclass c) { INT("GetState", "()I"); }
W(jint, SetState)(JNIEnv *e, jclass c, jint a) { INT("SetState", "(I)I", a); }
W(jboolean, ShowBalloon)(JNIEnv *e, jclass c, jstring a) { BOOL("ShowBalloon", "(" S ")Z", a); }
W(jint, DDECmd)(JNIEnv *e, jclass c, jint a, jbyteArray b, jbyteArray d, jbyteArray f, jint g)
{ INT("DDECmd", "(I" B B B "I)I", a, b, d, f, g); }
W(jint, SetUpdate)(JNIEnv *e, jclass c, jint a) { INT("SetUpdate", "(I)I", a); }
W(jint, MessageBox)(JNIEnv *e, jclass c, jstring a, jstring b, jint d)
{ INT("MessageBox", "(" S S "I)I", a, b, d); }
W(jint, WinTitleExists)(JNIEnv *e, jclass c, jbyteArray a, jbyteArray b) { return 0; }
W(jint, WinTitleClose)(JNIEnv *e, jclass c, jbyteArray a) { return 0; }
W(jint, WinClassClose)(JNIEnv *e, jclass c, jbyteArray a) { return 0; }
W(jboolean, WritePrivateProfileString)(JNIEnv *e, jclass c, jbyteArray a, jbyteArray b, jbyteArray d, jbyteArray f)
{ BOOL("WritePrivateProfileString", "(" B B B B ")Z", a, b, d, f); }
W(jint, GetPrivateProfileString)(JNIEnv *e, jclass c, jbyteArray a, jbyteArray b, jbyteArray d, jbyteArray f, jint g, jbyteArray i)
{ INT("GetPrivateProfileString", "(" B B B B "I" B ")I", a, b, d, f, g, i); }
W(jint, InternetSetPerConnectionOption)(JNIEnv *e, jclass c, jbyteArray a, jint b, jint d, jbyteArray f)
{ INT("InternetSetPerConnectionOption", "(" B "II" B ")I", a, b, d, f); }
W(jint, InternetQueryPerConnectionOption)(JNIEnv *e, jclass c, jbyteArray a, jint b, jintArray d, jbyteArray f, jintArray g)
{ INT("InternetQueryPerConnectionOption", "(" B "I[I" B "[I)I", a, b, d, f, g); }
W(jint, MakeWriteable)(JNIEnv *e, jclass c, jbyteArray a) { INT("MakeWriteable", "(" B ")I", a); }
W(jint, InternetSettingsChanged)(JNIEnv *e, jclass c) { return 0; }
W(jboolean, isNT)(JNIEnv *e, jclass c) { return JNI_FALSE; }
W(jboolean, isXP)(JNIEnv *e, jclass c) { return JNI_FALSE; }
W(jint, GetWindowsDirectory)(JNIEnv *e, jclass c, jbyteArray a, jint b) { INT("GetWindowsDirectory", "(" B "I)I", a, b); }
W(jint, GetSpecialFolderPath)(JNIEnv *e, jclass c, jint a, jbyteArray b) { INT("GetSpecialFolderPath", "(I" B ")I", a, b); }
W(void, LogLine)(JNIEnv *e, jclass c, jbyteArray a, jint b) { VOID("LogLine", "(" B "I)V", a, b); }
W(jint, PlaySound)(JNIEnv *e, jclass c, jbyteArray a, jint b) { INT("PlaySound", "(" B "I)I", a, b); }

R(RegCreateKeyEx)(JNIEnv *e, jclass c, jint a, jstring b, jbyteArray d, jint f, jint g, jintArray i, jintArray j)
{ INT("RegCreateKeyEx", "(I" S B "II[I[I)I", a, b, d, f, g, i, j); }
R(RegOpenKeyEx)(JNIEnv *e, jclass c, jint a, jstring b, jint d, jintArray f)
{ INT("RegOpenKeyEx", "(I" S "I[I)I", a, b, d, f); }
R(RegCloseKey)(JNIEnv *e, jclass c, jint a) { INT("RegCloseKey", "(I)I", a); }
R(RegDeleteKey)(JNIEnv *e, jclass c, jint a, jstring b) { INT("RegDeleteKey", "(I" S ")I", a, b); }
R(RegQueryInfoKey)(JNIEnv *e, jclass c, jint a, jbyteArray b, jintArray d, jintArray f, jintArray g,
	jintArray i, jintArray j, jintArray k, jintArray l)
{ INT("RegQueryInfoKey", "(I" B "[I[I[I[I[I[I[I)I", a, b, d, f, g, i, j, k, l); }
R(RegEnumKeyEx)(JNIEnv *e, jclass c, jint a, jint b, jbyteArray d, jintArray f, jbyteArray g, jintArray i)
{ INT("RegEnumKeyEx", "(II" B "[I" B "[I)I", a, b, d, f, g, i); }
R(RegEnumValueEx)(JNIEnv *e, jclass c, jint a, jint b, jbyteArray d, jintArray f, jintArray g, jbyteArray i, jintArray j)
{ INT("RegEnumValueEx", "(II" B "[I[I" B "[I)I", a, b, d, f, g, i, j); }
R(RegSetValueEx)(JNIEnv *e, jclass c, jint a, jbyteArray b, jint d, jbyteArray f, jint g)
{ INT("RegSetValueEx", "(I" B "I" B "I)I", a, b, d, f, g); }
R(RegQueryValueEx)(JNIEnv *e, jclass c, jint a, jbyteArray b, jintArray d, jbyteArray f, jintArray g)
{ INT("RegQueryValueEx", "(I" B "[I" B "[I)I", a, b, d, f, g); }

JNIEXPORT jint JNICALL Java_adfilter_Cop_getProductCode(JNIEnv *e, jclass c) { INT("getProductCode", "()I"); }

#endif
