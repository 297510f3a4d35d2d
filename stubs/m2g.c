/* Stand-in for the device's native SVG engine (placeholder). */
#include <jni.h>
JNIEXPORT jint JNICALL Agent_OnLoad(void *vm, char *options, void *reserved) { return 0; }
