/*
 * Stand-in for the device's native SVG engine, which is not part of this project. Loaded by the
 * JVM as an agent library (-agentpath:), it serves the library's `native` methods: it parses SVG
 * text into a small element tree, keeps traits as attributes, works out geometry, runs simple
 * animations, rasterises plain shapes and talks to the Java side through the context's command
 * stream (proxies and exceptions) and the string handles.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(cls, name) JNICALL Java_fi_lansabex_##cls##_##name
#define SVGNS "http://www.w3.org/2000/svg"

JNIEXPORT jint JNICALL Agent_OnLoad(void *vm, char *options, void *reserved) { return 0; }

/* ---- objects, proxies, command stream, errors ---- */

enum { T_CTX, T_LIB, T_IMG, T_DOC, T_ELEM, T_MAT, T_RECT, T_PATH, T_POINT, T_CBL, T_SG, T_SURF, T_SMGR, T_STREAM };

typedef struct { int type, cls, announced; void *p; } Obj;
static Obj *objs; static int nobjs, capobjs;
static int *cmds; static int ncmds, capcmds;
static int exType; static char exMsg[256];

static void push(int v) {
	if (ncmds == capcmds) cmds = realloc(cmds, (capcmds = capcmds * 2 + 64) * sizeof(int));
	cmds[ncmds++] = v;
}
static int newObj(int type, int cls, void *p) {
	if (nobjs == capobjs) objs = realloc(objs, (capobjs = capobjs * 2 + 64) * sizeof(Obj));
	objs[nobjs] = (Obj){ type, cls, 0, p };
	return ++nobjs * 8;
}
static Obj *obj(int h) { return (h > 0 && h % 8 == 0 && h / 8 <= nobjs) ? &objs[h / 8 - 1] : NULL; }
static void *ptr(int h, int type) { Obj *o = obj(h); return (o && o->type == type) ? o->p : NULL; }
/* Hands a handle to Java, announcing its proxy the first time. */
static int ret(int h) {
	Obj *o = obj(h);
	if (!o) return 0;
	if (!o->announced) { push(1 | (((1 << 14) | o->cls) << 4)); push(h); o->announced = 1; }
	return h;
}
/* Raises an error: below 0x100 a Java exception type, from 0x100 DOMException, from 0x120 SVGException. */
static int fail(int type, const char *msg) {
	if (!exType) { exType = type; snprintf(exMsg, sizeof exMsg, "%s", msg); push(0); }
	return 0;
}
#define E_NPE 1
#define E_IAE 2
#define E_ISE 4
#define E_IOOBE 7
#define E_RTE 6
#define D_INDEX 0x101
#define D_HIERARCHY 0x103
#define D_WRONG_DOC 0x104
#define D_NOT_FOUND 0x108
#define D_NOT_SUPPORTED 0x109
#define D_INVALID_ACCESS 0x10f
#define D_TYPE_MISMATCH 0x111
#define S_INVALID_VALUE 0x121
#define S_NOT_INVERTABLE 0x122

/* dynamic strings: even handles */
static char **strs; static int nstrs;
static int newStr(const char *s) {
	if (!s) return 0;
	strs = realloc(strs, ++nstrs * sizeof(char *));
	strs[nstrs - 1] = strdup(s);
	return nstrs * 2;
}
static char *jstr(JNIEnv *env, jstring s) {
	if (!s) return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

/* ---- element tree ---- */

typedef struct Img Img;
typedef struct Node Node;
struct Node {
	int h, isDoc, nattr, evmask;
	char *name, **an, **av;
	Node *parent, *first, *last, *next, *prev;
	Img *img;
	float begin, end; char *base; /* animation state */
};
typedef struct { int type; Node *elem; char *str; } Cb;
/* A callback list: a call hands its queued callbacks over in a free list, so that a listener's own
   calls never see the callbacks still being dispatched. clear frees the list for reuse. */
typedef struct Cbl { Img *img; Cb *cbs; int ncbs, h, busy; struct Cbl *next; } Cbl;
struct Img {
	int h, pointh, vpw, vph, modify;
	Cbl *lists;
	Node *doc, *focus;
	float scale, rotate, tx, ty, time;
	Cb *cbs; int ncbs;
	char *buf; int len;
};
typedef struct { float m[6]; } Mat;
typedef struct { char *seg; float *par; int nseg, npar; } Path;

static const char *attr(Node *n, const char *name) {
	for (int i = 0; i < n->nattr; i++) if (!strcmp(n->an[i], name)) return n->av[i];
	return NULL;
}
static void setAttr(Node *n, const char *name, const char *v) {
	for (int i = 0; i < n->nattr; i++)
		if (!strcmp(n->an[i], name)) { free(n->av[i]); n->av[i] = strdup(v); return; }
	n->an = realloc(n->an, (n->nattr + 1) * sizeof(char *));
	n->av = realloc(n->av, (n->nattr + 1) * sizeof(char *));
	n->an[n->nattr] = strdup(name); n->av[n->nattr++] = strdup(v);
}
static int elemClass(const char *name) {
	static const char *loc = " rect circle ellipse line path polyline polygon g use image text a ";
	char k[40];
	if (!strcmp(name, "svg")) return 7;
	if (!strncmp(name, "animate", 7) || !strcmp(name, "set")) return 8;
	snprintf(k, sizeof k, " %s ", name);
	return strstr(loc, k) ? 6 : 5;
}
static Node *newNode(Img *img, const char *name) {
	Node *n = calloc(1, sizeof(Node));
	n->img = img; n->begin = -1; n->end = 1e30f;
	if (name) { n->name = strdup(name); n->h = newObj(T_ELEM, elemClass(name), n); }
	else { n->isDoc = 1; n->h = newObj(T_DOC, 4, n); }
	return n;
}
static void unlink_(Node *c) {
	Node *p = c->parent;
	if (!p) return;
	if (c->prev) c->prev->next = c->next; else p->first = c->next;
	if (c->next) c->next->prev = c->prev; else p->last = c->prev;
	c->parent = c->prev = c->next = NULL;
}
static void insert(Node *p, Node *c, Node *ref) {
	unlink_(c);
	c->parent = p; c->next = ref;
	c->prev = ref ? ref->prev : p->last;
	if (c->prev) c->prev->next = c; else p->first = c;
	if (ref) ref->prev = c; else p->last = c;
}
static Node *root(Img *img) { return img->doc->first; }
static Node *nextInTree(Node *n, Node *top) {
	if (n->first) return n->first;
	while (n && n != top) { if (n->next) return n->next; n = n->parent; }
	return NULL;
}
static Node *byId(Node *top, const char *id) {
	for (Node *n = top; n; n = nextInTree(n, top)) { const char *v = n->isDoc ? NULL : attr(n, "id"); if (v && !strcmp(v, id)) return n; }
	return NULL;
}

/* ---- XML parsing ---- */

static const char *xp;
static void skipWs(void) { while (*xp == ' ' || *xp == '\t' || *xp == '\r' || *xp == '\n') xp++; }
static char *xname(void) {
	const char *s = xp;
	while (*xp && !strchr(" \t\r\n=/>\"'<", *xp)) xp++;
	return xp > s ? strndup(s, xp - s) : NULL;
}
static void unescape(char *s) {
	static const char *ent[] = { "&lt;", "<", "&gt;", ">", "&amp;", "&", "&quot;", "\"", "&apos;", "'" };
	char *o = s;
	while (*s) {
		int k = -1;
		for (int i = 0; i < 10 && *s == '&'; i += 2) if (!strncmp(s, ent[i], strlen(ent[i]))) k = i;
		if (k >= 0) { *o++ = ent[k + 1][0]; s += strlen(ent[k]); } else *o++ = *s++;
	}
	*o = 0;
}
/* Parses one element and its content at xp into parent; returns 0 on malformed input. */
static int parseElem(Img *img, Node *parent) {
	xp++;
	char *name = xname();
	if (!name) return 0;
	char *colon = strchr(name, ':');
	Node *n = newNode(img, colon ? colon + 1 : name);
	insert(parent, n, NULL);
	free(name);
	for (;;) {
		skipWs();
		if (*xp == '/' && xp[1] == '>') { xp += 2; return 1; }
		if (*xp == '>') { xp++; break; }
		char *an = xname();
		if (!an) return 0;
		skipWs();
		if (*xp++ != '=') return 0;
		skipWs();
		char q = *xp++;
		if (q != '"' && q != '\'') return 0;
		const char *e = strchr(xp, q);
		if (!e) return 0;
		char *v = strndup(xp, e - xp);
		unescape(v);
		xp = e + 1;
		char *local = !strncmp(an, "xlink:", 6) ? an + 6 : an;
		if (strncmp(an, "xmlns", 5)) setAttr(n, local, v);
		free(an); free(v);
	}
	for (;;) {
		const char *lt = strchr(xp, '<');
		if (!lt) return 0;
		xp = lt;
		if (!strncmp(xp, "<!--", 4)) { const char *e = strstr(xp, "-->"); if (!e) return 0; xp = e + 3; continue; }
		if (xp[1] == '/') {
			xp += 2;
			char *en = xname();
			int ok = en && !strcmp(strchr(en, ':') ? strchr(en, ':') + 1 : en, n->name);
			free(en);
			skipWs();
			if (!ok || *xp != '>') return 0;
			xp++;
			return 1;
		}
		if (!parseElem(img, n)) return 0;
	}
}
static void request(Img *img, int type, Node *e, const char *s);
static int parseDoc(Img *img, const char *text) {
	xp = text;
	for (;;) {
		const char *lt = strchr(xp, '<');
		if (!lt) return 0;
		xp = lt;
		if (xp[1] == '?' || xp[1] == '!') {
			const char *e = !strncmp(xp, "<!--", 4) ? strstr(xp, "-->") : strchr(xp, '>');
			if (!e) return 0;
			xp = e + 1;
			continue;
		}
		break;
	}
	if (!parseElem(img, img->doc) || strcmp(root(img)->name, "svg")) return 0;
	skipWs();
	while (!strncmp(xp, "<!--", 4) && strstr(xp, "-->")) { xp = strstr(xp, "-->") + 3; skipWs(); }
	if (*xp) return 0;
	Node *r = root(img);
	const char *w = attr(r, "width"), *h = attr(r, "height");
	img->vpw = w ? atoi(w) : 100; img->vph = h ? atoi(h) : 100;
	for (Node *n = r; n; n = nextInTree(n, r)) {
		const char *href = attr(n, "href");
		if (href && *href != '#') request(img, 0, n, href);
	}
	return 1;
}

/* ---- callbacks ---- */

static void request(Img *img, int type, Node *e, const char *s) {
	img->cbs = realloc(img->cbs, (img->ncbs + 1) * sizeof(Cb));
	img->cbs[img->ncbs++] = (Cb){ type, e, s ? strdup(s) : NULL };
}
static int cbl(Img *img) {
	Cbl *l = img->lists;
	if (!img->ncbs) return 0;
	while (l && l->busy) l = l->next;
	if (!l) { l = calloc(1, sizeof(Cbl)); l->img = img; l->h = newObj(T_CBL, 13, l); l->next = img->lists; img->lists = l; }
	l->cbs = img->cbs; l->ncbs = img->ncbs; l->busy = 1;
	img->cbs = NULL; img->ncbs = 0;
	return ret(l->h);
}
static void modified(Img *img) { if (img->modify) request(img, 1, NULL, NULL); }
/* Queues an event for the target and every ancestor listening to it (event id 0..3). */
static void event(Node *target, int cbType, int eid) {
	for (Node *n = target; n && !n->isDoc; n = n->parent)
		if (n->evmask & (1 << eid)) request(n->img, cbType, n, NULL);
}

/* ---- context and proxies ---- */

JNIEXPORT jboolean FN(commons_HGContext, getVersion)(JNIEnv *env, jclass c, jint h, jintArray v) {
	jint ver[3] = { 1, 0, 0 };
	(*env)->SetIntArrayRegion(env, v, 0, 3, ver);
	return JNI_TRUE;
}
JNIEXPORT jint FN(commons_HGContext, create)(JNIEnv *env, jclass c) { return newObj(T_CTX, 0, NULL); }
JNIEXPORT jboolean FN(commons_HGContext, setMallocFailPattern)(JNIEnv *env, jclass c, jint h, jintArray p) { return JNI_FALSE; }
JNIEXPORT jint FN(commons_HGContext, fetchCmds)(JNIEnv *env, jclass c, jint h, jintArray buf, jint off, jint len) {
	int n = ncmds < len ? ncmds : len;
	(*env)->SetIntArrayRegion(env, buf, off, n, cmds);
	memmove(cmds, cmds + n, (ncmds - n) * sizeof(int));
	ncmds -= n;
	return n;
}
JNIEXPORT jint FN(commons_HGContext, getExceptionType)(JNIEnv *env, jclass c, jint h) { int t = exType; exType = 0; return t; }
JNIEXPORT jint FN(commons_HGContext, getExceptionMessageSize)(JNIEnv *env, jclass c, jint h) { return strlen(exMsg); }
JNIEXPORT jboolean FN(commons_HGContext, getExceptionMessage)(JNIEnv *env, jclass c, jint h, jbyteArray b) {
	(*env)->SetByteArrayRegion(env, b, 0, strlen(exMsg), (jbyte *)exMsg);
	return JNI_TRUE;
}
JNIEXPORT jint FN(commons_HGContext, getExceptionDetails)(JNIEnv *env, jclass c, jint h) { return 0; }
JNIEXPORT void FN(commons_NativeProxy, doFinalize)(JNIEnv *env, jclass c, jint h) { Obj *o = obj(h); if (o) o->announced = 0; }
/* Proxies are kept alive for the life of the engine, so a handle is announced once. */
JNIEXPORT void FN(commons_platforms_NativeProxyNativeFinalizer, finalize_12)(JNIEnv *env, jobject self) {}
JNIEXPORT void FN(commons_platforms_NativeProxyNativeFinalizer, registerFinalizer)(JNIEnv *env, jobject self) { (*env)->NewGlobalRef(env, self); }

/* ---- library and strings ---- */

static char *generated;
JNIEXPORT jint FN(m2g_Library, create)(JNIEnv *env, jclass c, jint ctx, jstring langs) { return ret(newObj(T_LIB, 0, NULL)); }
JNIEXPORT void FN(m2g_Library, destroyString)(JNIEnv *env, jclass c, jint lib, jint h) {
	if (h > 0 && h / 2 <= nstrs) { free(strs[h / 2 - 1]); strs[h / 2 - 1] = NULL; }
}
JNIEXPORT jint FN(m2g_Library, getStringBytes)(JNIEnv *env, jclass c, jint lib, jint h, jbyteArray b) {
	const char *s = (h > 0 && h / 2 <= nstrs) ? strs[h / 2 - 1] : NULL;
	if (!s) return fail(E_IAE, "bad string handle");
	if (b) (*env)->SetByteArrayRegion(env, b, 0, strlen(s), (const jbyte *)s);
	return strlen(s);
}

/* ---- images ---- */

static Img *newImg(void) {
	Img *img = calloc(1, sizeof(Img));
	img->scale = 1;
	img->h = newObj(T_IMG, 2, img);
	img->doc = newNode(img, NULL);
	img->vpw = img->vph = 100;
	return img;
}
#define IMG(h) Img *img = ptr(h, T_IMG); if (!img) return fail(E_NPE, "no image")
JNIEXPORT jint FN(m2g_SVGImageImpl, create)(JNIEnv *env, jclass c, jint lib) { return ret(newImg()->h); }
JNIEXPORT void FN(m2g_SVGImageImpl, initSkeleton)(JNIEnv *env, jclass c, jint h) {
	Img *img = ptr(h, T_IMG);
	if (img && !root(img)) parseDoc(img, "<svg width=\"100\" height=\"100\"/>");
}
JNIEXPORT jint FN(m2g_SVGImageImpl, getDocument)(JNIEnv *env, jclass c, jint h) { IMG(h); return ret(img->doc->h); }
JNIEXPORT jint FN(m2g_SVGImageImpl, getViewportWidth)(JNIEnv *env, jclass c, jint h) { IMG(h); return img->vpw; }
JNIEXPORT jint FN(m2g_SVGImageImpl, getViewportHeight)(JNIEnv *env, jclass c, jint h) { IMG(h); return img->vph; }
JNIEXPORT jint FN(m2g_SVGImageImpl, setViewportWidth)(JNIEnv *env, jclass c, jint h, jint v) {
	IMG(h);
	if (v < 0) return fail(E_IAE, "negative width");
	img->vpw = v; modified(img);
	return cbl(img);
}
JNIEXPORT jint FN(m2g_SVGImageImpl, setViewportHeight)(JNIEnv *env, jclass c, jint h, jint v) {
	IMG(h);
	if (v < 0) return fail(E_IAE, "negative height");
	img->vph = v; modified(img);
	return cbl(img);
}
/* Stream handles: 1 is the document itself, 2 an external resource. */
JNIEXPORT jint FN(m2g_SVGImageImpl, openStream)(JNIEnv *env, jclass c, jint h, jstring url) {
	IMG(h);
	if (!url && root(img)) return fail(E_ISE, "document already loaded");
	free(img->buf); img->buf = NULL; img->len = 0;
	return root(img) ? 2 : 1; /* the first stream is the document, later ones its resources */
}
JNIEXPORT jint FN(m2g_SVGImageImpl, feedStreamData)(JNIEnv *env, jclass c, jint h, jint s, jbyteArray b, jint off, jint len) {
	IMG(h);
	img->buf = realloc(img->buf, img->len + len + 1);
	(*env)->GetByteArrayRegion(env, b, off, len, (jbyte *)img->buf + img->len);
	img->len += len;
	img->buf[img->len] = 0;
	return len;
}
JNIEXPORT void FN(m2g_SVGImageImpl, feedStreamEnd)(JNIEnv *env, jclass c, jint h, jint s) {
	Img *img = ptr(h, T_IMG);
	if (!img || s != 1) return;
	if (!parseDoc(img, img->buf ? img->buf : "")) {
		while (img->doc->first) unlink_(img->doc->first);
		img->ncbs = 0;
		fail(E_RTE, "malformed SVG document");
	}
}
JNIEXPORT void FN(m2g_SVGImageImpl, closeStream)(JNIEnv *env, jclass c, jint h, jint s) {
	Img *img = ptr(h, T_IMG);
	if (img) { free(img->buf); img->buf = NULL; img->len = 0; }
}
JNIEXPORT void FN(m2g_SVGImageImpl, setStreamError)(JNIEnv *env, jclass c, jint h, jint s, jstring d) {}
JNIEXPORT jint FN(m2g_SVGImageImpl, getCallbacks)(JNIEnv *env, jclass c, jint h) { IMG(h); return cbl(img); }
JNIEXPORT void FN(m2g_SVGImageImpl, setModifyCallbacks)(JNIEnv *env, jclass c, jint h, jboolean on) {
	Img *img = ptr(h, T_IMG);
	if (img) img->modify = on;
}

/* ---- callback lists ---- */

#define CBL(h) Cbl *l = ptr(h, T_CBL); if (!l) return fail(E_NPE, "no callback list")
#define CBI(i) if (i < 0 || i >= l->ncbs) return fail(E_IOOBE, "callback index")
JNIEXPORT jint FN(m2g_CallbackList, getImage)(JNIEnv *env, jclass c, jint h) { CBL(h); return ret(l->img->h); }
JNIEXPORT void FN(m2g_CallbackList, clear)(JNIEnv *env, jclass c, jint h) {
	Cbl *l = ptr(h, T_CBL);
	if (l) { for (int i = 0; i < l->ncbs; i++) free(l->cbs[i].str); free(l->cbs); l->cbs = NULL; l->ncbs = l->busy = 0; }
}
JNIEXPORT jint FN(m2g_CallbackList, getNum)(JNIEnv *env, jclass c, jint h) { CBL(h); return l->ncbs; }
JNIEXPORT jint FN(m2g_CallbackList, getType)(JNIEnv *env, jclass c, jint h, jint i) { CBL(h); CBI(i); return l->cbs[i].type; }
JNIEXPORT jint FN(m2g_CallbackList, getElement)(JNIEnv *env, jclass c, jint h, jint i) {
	CBL(h); CBI(i);
	return l->cbs[i].elem ? ret(l->cbs[i].elem->h) : 0;
}
JNIEXPORT jint FN(m2g_CallbackList, getString)(JNIEnv *env, jclass c, jint h, jint i) { CBL(h); CBI(i); return newStr(l->cbs[i].str); }

/* ---- DOM ---- */

static Node *node(int h) { Obj *o = obj(h); return (o && (o->type == T_ELEM || o->type == T_DOC)) ? o->p : NULL; }
#define NODE(h) Node *n = node(h); if (!n) return fail(E_NPE, "no node")
JNIEXPORT jint FN(m2g_NodeImpl, getNamespaceURI)(JNIEnv *env, jclass c, jint h) { NODE(h); return n->isDoc ? 0 : newStr(SVGNS); }
JNIEXPORT jint FN(m2g_NodeImpl, getLocalName)(JNIEnv *env, jclass c, jint h) { NODE(h); return newStr(n->name); }
JNIEXPORT jint FN(m2g_NodeImpl, getParentNode)(JNIEnv *env, jclass c, jint h) { NODE(h); return n->parent ? ret(n->parent->h) : 0; }
JNIEXPORT jint FN(m2g_NodeImpl, insertBefore)(JNIEnv *env, jclass c, jint h, jint ch, jint rh) {
	NODE(h);
	Node *child = node(ch), *ref = node(rh);
	if (!child) return fail(E_NPE, "newChild is null");
	if (child->img != n->img) return fail(D_WRONG_DOC, "newChild is from another document");
	if (child->isDoc || n->isDoc) return fail(D_HIERARCHY, "a document takes no new child");
	for (Node *a = n; a; a = a->parent) if (a == child) return fail(D_HIERARCHY, "newChild is an ancestor");
	if (rh && (!ref || ref->parent != n)) return fail(D_NOT_FOUND, "refChild is not a child");
	if (ref == child) return cbl(n->img);
	insert(n, child, ref);
	modified(n->img);
	return cbl(n->img);
}
JNIEXPORT jint FN(m2g_NodeImpl, removeChild)(JNIEnv *env, jclass c, jint h, jint ch) {
	NODE(h);
	Node *child = node(ch);
	if (!child) return fail(E_NPE, "oldChild is null");
	if (n->isDoc) return fail(D_NOT_SUPPORTED, "the document element stays");
	if (child->parent != n) return fail(D_NOT_FOUND, "oldChild is not a child");
	unlink_(child);
	if (n->img->focus == child) n->img->focus = NULL;
	modified(n->img);
	return cbl(n->img);
}
JNIEXPORT jint FN(m2g_DocumentImpl, createElementNS)(JNIEnv *env, jclass c, jint h, jstring ns, jstring qn) {
	NODE(h);
	if (!ns || !qn) return fail(E_NPE, "null argument");
	char *nsu = jstr(env, ns), *name = jstr(env, qn);
	int r = 0;
	if (strcmp(nsu, SVGNS)) fail(D_NOT_SUPPORTED, "not the SVG namespace");
	else if (!*name || elemClass(name) == 5 && strcmp(name, "title") && strcmp(name, "desc") && strcmp(name, "defs"))
		fail(D_NOT_SUPPORTED, "unsupported element");
	else r = ret(newNode(n->img, strchr(name, ':') ? strchr(name, ':') + 1 : name)->h);
	free(nsu); free(name);
	return r;
}
JNIEXPORT jint FN(m2g_DocumentImpl, getDocumentElement)(JNIEnv *env, jclass c, jint h) { NODE(h); return n->first ? ret(n->first->h) : 0; }
JNIEXPORT jint FN(m2g_DocumentImpl, getElementById)(JNIEnv *env, jclass c, jint h, jstring id) {
	NODE(h);
	if (!id) return fail(E_NPE, "id is null");
	char *s = jstr(env, id);
	Node *e = n->first ? byId(n->first, s) : NULL;
	free(s);
	return e ? ret(e->h) : 0;
}
#define ELEM(h) Node *n = ptr(h, T_ELEM); if (!n) return fail(E_NPE, "no element")
JNIEXPORT jint FN(m2g_SVGElementImpl, getFirstElementChild)(JNIEnv *env, jclass c, jint h) { ELEM(h); return n->first ? ret(n->first->h) : 0; }
JNIEXPORT jint FN(m2g_SVGElementImpl, getNextElementSibling)(JNIEnv *env, jclass c, jint h) { ELEM(h); return n->next ? ret(n->next->h) : 0; }
JNIEXPORT jint FN(m2g_SVGElementImpl, getId)(JNIEnv *env, jclass c, jint h) { ELEM(h); return newStr(attr(n, "id")); }
JNIEXPORT jint FN(m2g_SVGElementImpl, setId)(JNIEnv *env, jclass c, jint h, jstring id) {
	ELEM(h);
	if (!id) return fail(E_NPE, "id is null");
	char *s = jstr(env, id);
	Node *top = n->img->doc->first;
	if (top && byId(top, s) && byId(top, s) != n) fail(D_INVALID_ACCESS, "id already in use");
	else setAttr(n, "id", s);
	free(s);
	return exType ? 0 : cbl(n->img);
}

/* ---- traits ---- */

static const char *floatTraits = " x y width height cx cy r rx ry x1 y1 x2 y2 stroke-width opacity fill-opacity stroke-opacity font-size ";
static const char *stringTraits = " id d fill stroke color transform viewBox display visibility font-family text-anchor"
	" attributeName from to by values begin end dur fill repeatCount calcMode href points preserveAspectRatio"
	" version baseProfile zoomAndPan stroke-linecap stroke-linejoin fill-rule type ";
static int listed(const char *list, const char *name) {
	char k[64];
	snprintf(k, sizeof k, " %s ", name);
	return strlen(name) < 60 && strstr(list, k) != NULL;
}
static int isTrait(const char *name) { return listed(floatTraits, name) || listed(stringTraits, name); }
static float num(const char *s) { return s ? strtof(s, NULL) : 0; }

JNIEXPORT jint FN(m2g_SVGElementImpl, getTraitNS)(JNIEnv *env, jclass c, jint h, jstring ns, jstring name) {
	ELEM(h);
	if (!name) return fail(E_NPE, "name is null");
	char *nsu = jstr(env, ns), *nm = jstr(env, name);
	int r = 0;
	if (nsu ? strcmp(nsu, "http://www.w3.org/1999/xlink") || strcmp(nm, "href") : !isTrait(nm))
		fail(D_NOT_SUPPORTED, "unsupported trait");
	else r = newStr(attr(n, nm) ? attr(n, nm) : "");
	free(nsu); free(nm);
	return r;
}
JNIEXPORT jint FN(m2g_SVGElementImpl, setTraitNS)(JNIEnv *env, jclass c, jint h, jstring ns, jstring name, jstring value) {
	ELEM(h);
	if (!name || !value) return fail(E_NPE, "null argument");
	char *nsu = jstr(env, ns), *nm = jstr(env, name), *v = jstr(env, value);
	char *end;
	if (nsu ? strcmp(nsu, "http://www.w3.org/1999/xlink") || strcmp(nm, "href") : !isTrait(nm))
		fail(D_NOT_SUPPORTED, "unsupported trait");
	else if (listed(floatTraits, nm) && (strtof(v, &end), end == v))
		fail(S_INVALID_VALUE, "not a number");
	else { setAttr(n, nm, v); modified(n->img); }
	free(nsu); free(nm); free(v);
	return exType ? 0 : cbl(n->img);
}
JNIEXPORT jfloat FN(m2g_SVGElementImpl, getFloatTrait)(JNIEnv *env, jclass c, jint h, jstring name) {
	ELEM(h);
	if (!name) return fail(E_NPE, "name is null");
	char *nm = jstr(env, name);
	float r = 0;
	if (!isTrait(nm)) fail(D_NOT_SUPPORTED, "unsupported trait");
	else if (!listed(floatTraits, nm)) fail(D_TYPE_MISMATCH, "not a float trait");
	else r = attr(n, nm) ? num(attr(n, nm)) : !strcmp(nm, "stroke-width") || strstr(nm, "opacity") ? 1 : 0;
	free(nm);
	return r;
}
JNIEXPORT jint FN(m2g_SVGElementImpl, setFloatTrait)(JNIEnv *env, jclass c, jint h, jstring name, jfloat v) {
	ELEM(h);
	if (!name) return fail(E_NPE, "name is null");
	char *nm = jstr(env, name), buf[32];
	if (!isTrait(nm)) fail(D_NOT_SUPPORTED, "unsupported trait");
	else if (!listed(floatTraits, nm)) fail(D_TYPE_MISMATCH, "not a float trait");
	else if (isnan(v) || v < 0 && (!strcmp(nm, "width") || !strcmp(nm, "height") || nm[0] == 'r' || !strcmp(nm, "stroke-width")))
		fail(S_INVALID_VALUE, "invalid value");
	else { snprintf(buf, sizeof buf, "%g", v); setAttr(n, nm, buf); modified(n->img); }
	free(nm);
	return exType ? 0 : cbl(n->img);
}

/* ---- matrices ---- */

static void mul(float *r, const float *a, const float *b) { /* r = a * b */
	float t[6] = { a[0] * b[0] + a[2] * b[1], a[1] * b[0] + a[3] * b[1], a[0] * b[2] + a[2] * b[3],
		a[1] * b[2] + a[3] * b[3], a[0] * b[4] + a[2] * b[5] + a[4], a[1] * b[4] + a[3] * b[5] + a[5] };
	memcpy(r, t, sizeof t);
}
static void ident(float *m) { float i[6] = { 1, 0, 0, 1, 0, 0 }; memcpy(m, i, sizeof i); }
static void apply(const float *m, float x, float y, float *ox, float *oy) { *ox = m[0] * x + m[2] * y + m[4]; *oy = m[1] * x + m[3] * y + m[5]; }
static void rot(float *m, float deg) {
	float a = deg * (float)M_PI / 180, r[6] = { cosf(a), sinf(a), -sinf(a), cosf(a), 0, 0 };
	mul(m, m, r);
}
/* Reads a float list of up to max numbers separated by spaces or commas. */
static int floats(const char **s, float *v, int max) {
	int k = 0; char *e;
	while (k < max) {
		while (**s == ' ' || **s == ',' || **s == '\n' || **s == '\t') (*s)++;
		float f = strtof(*s, &e);
		if (e == *s) break;
		v[k++] = f; *s = e;
	}
	return k;
}
static void parseTransform(const char *s, float *m) {
	ident(m);
	while (s && *s) {
		float v[6] = { 0 }, t[6];
		while (*s == ' ' || *s == ',') s++;
		const char *p = strchr(s, '(');
		if (!p) break;
		int k = (s = p + 1, floats(&s, v, 6));
		ident(t);
		if (!strncmp(p - 6, "matrix", 6) && k == 6) memcpy(t, v, sizeof t);
		else if (!strncmp(p - 9, "translate", 9)) { t[4] = v[0]; t[5] = v[1]; }
		else if (!strncmp(p - 5, "scale", 5)) { t[0] = v[0]; t[3] = k > 1 ? v[1] : v[0]; }
		else if (!strncmp(p - 6, "rotate", 6)) {
			t[4] = v[1]; t[5] = v[2]; rot(t, v[0]);
			float b[6] = { 1, 0, 0, 1, -v[1], -v[2] }; mul(t, t, b);
		}
		mul(m, m, t);
		s = strchr(s, ')');
		if (s) s++;
	}
}
static int newMat(const float *m) { Mat *x = malloc(sizeof(Mat)); memcpy(x->m, m, sizeof x->m); return newObj(T_MAT, 10, x); }
#define MAT(h) Mat *x = ptr(h, T_MAT); if (!x) return fail(E_NPE, "no matrix")
#define VMAT(h) Mat *x = ptr(h, T_MAT); if (!x) { fail(E_NPE, "no matrix"); return; }
JNIEXPORT jint FN(m2g_SVGMatrixImpl, createValues)(JNIEnv *env, jclass c, jint ctx, jfloat a, jfloat b, jfloat cc, jfloat d, jfloat e, jfloat f) {
	float m[6] = { a, b, cc, d, e, f };
	return ret(newMat(m));
}
JNIEXPORT jfloat FN(m2g_SVGMatrixImpl, getComponent)(JNIEnv *env, jclass c, jint h, jint i) {
	MAT(h);
	if (i < 0 || i > 5) return fail(D_INDEX, "component index out of range");
	return x->m[i];
}
JNIEXPORT void FN(m2g_SVGMatrixImpl, mMultiply)(JNIEnv *env, jclass c, jint h, jint o) {
	VMAT(h);
	Mat *y = ptr(o, T_MAT);
	if (!y) { fail(E_NPE, "secondMatrix is null"); return; }
	mul(x->m, x->m, y->m);
}
JNIEXPORT void FN(m2g_SVGMatrixImpl, mTranslate)(JNIEnv *env, jclass c, jint h, jfloat tx, jfloat ty) {
	VMAT(h);
	float t[6] = { 1, 0, 0, 1, tx, ty }; mul(x->m, x->m, t);
}
JNIEXPORT void FN(m2g_SVGMatrixImpl, mScale)(JNIEnv *env, jclass c, jint h, jfloat s) {
	VMAT(h);
	float t[6] = { s, 0, 0, s, 0, 0 }; mul(x->m, x->m, t);
}
JNIEXPORT void FN(m2g_SVGMatrixImpl, mRotate)(JNIEnv *env, jclass c, jint h, jfloat a) { VMAT(h); rot(x->m, a); }
JNIEXPORT jint FN(m2g_SVGMatrixImpl, inverse)(JNIEnv *env, jclass c, jint h) {
	MAT(h);
	float *m = x->m, det = m[0] * m[3] - m[1] * m[2];
	if (det == 0 || !isfinite(det)) return fail(S_NOT_INVERTABLE, "matrix is not invertible");
	float r[6] = { m[3] / det, -m[1] / det, -m[2] / det, m[0] / det, 0, 0 };
	r[4] = -(r[0] * m[4] + r[2] * m[5]); r[5] = -(r[1] * m[4] + r[3] * m[5]);
	return ret(newMat(r));
}

/* ---- rects and points ---- */

static int newRect(float x, float y, float w, float h) {
	float *r = malloc(4 * sizeof(float)); r[0] = x; r[1] = y; r[2] = w; r[3] = h;
	return newObj(T_RECT, 9, r);
}
#define RECTF(name, i) \
	JNIEXPORT jfloat FN(m2g_SVGRectImpl, get##name)(JNIEnv *env, jclass c, jint h) { float *r = ptr(h, T_RECT); return r ? r[i] : fail(E_NPE, "no rect"); } \
	JNIEXPORT void FN(m2g_SVGRectImpl, set##name)(JNIEnv *env, jclass c, jint h, jfloat v) { float *r = ptr(h, T_RECT); if (r) r[i] = v; else fail(E_NPE, "no rect"); }
RECTF(X, 0) RECTF(Y, 1) RECTF(Width, 2) RECTF(Height, 3)
JNIEXPORT jint FN(m2g_SVGRectImpl, create)(JNIEnv *env, jclass c, jint ctx) { return ret(newRect(0, 0, 0, 0)); }
#define POINT(h) Img *img = ptr(h, T_POINT); if (!img) return fail(E_NPE, "no point")
JNIEXPORT jfloat FN(m2g_SVGPointImpl, getX)(JNIEnv *env, jclass c, jint h) { POINT(h); return img->tx; }
JNIEXPORT jfloat FN(m2g_SVGPointImpl, getY)(JNIEnv *env, jclass c, jint h) { POINT(h); return img->ty; }
JNIEXPORT jint FN(m2g_SVGPointImpl, setX)(JNIEnv *env, jclass c, jint h, jfloat v) { POINT(h); img->tx = v; modified(img); return cbl(img); }
JNIEXPORT jint FN(m2g_SVGPointImpl, setY)(JNIEnv *env, jclass c, jint h, jfloat v) { POINT(h); img->ty = v; modified(img); return cbl(img); }

/* ---- paths ---- */

static int nparams(char t) { return t == 'M' || t == 'L' ? 2 : t == 'Q' ? 4 : t == 'C' ? 6 : 0; }
static void addSeg(Path *p, char t, const float *v) {
	int k = nparams(t);
	p->seg = realloc(p->seg, p->nseg + 1); p->seg[p->nseg++] = t;
	p->par = realloc(p->par, (p->npar + k + 1) * sizeof(float));
	memcpy(p->par + p->npar, v, k * sizeof(float)); p->npar += k;
}
static int paramIndex(Path *p, int seg) { int k = 0; for (int i = 0; i < seg; i++) k += nparams(p->seg[i]); return k; }
/* Parses path data into absolute M, L, Q, C and Z segments; returns 0 on bad data. */
static int parsePath(const char *s, Path *p) {
	float cx = 0, cy = 0, sx = 0, sy = 0, v[6];
	char cmd = 0;
	while (s && *s) {
		while (*s == ' ' || *s == ',' || *s == '\n' || *s == '\t') s++;
		if (!*s) break;
		if (strchr("MmLlHhVvQqCcZz", *s)) cmd = *s++;
		else if (!cmd) return 0;
		char u = cmd & ~32;
		int rel = cmd != u, k = u == 'H' || u == 'V' ? 1 : u == 'Z' ? 0 : nparams(u);
		if (k && floats(&s, v, k) != k) return 0;
		for (int i = 0; rel && i < k; i += 2) { v[i] += u == 'V' ? cy : cx; if (i + 1 < k) v[i + 1] += cy; }
		if (u == 'H') { v[1] = cy; u = 'L'; } else if (u == 'V') { v[1] = v[0]; v[0] = cx; u = 'L'; }
		if (u == 'Z') { addSeg(p, 'Z', v); cx = sx; cy = sy; continue; }
		addSeg(p, u, v);
		k = nparams(u); cx = v[k - 2]; cy = v[k - 1];
		if (u == 'M') { sx = cx; sy = cy; cmd = rel ? 'l' : 'L'; }
	}
	return 1;
}
static char *writePath(Path *p) {
	char *s = malloc(p->nseg * 80 + 1), *o = s; int k = 0;
	*s = 0;
	for (int i = 0; i < p->nseg; i++) {
		o += sprintf(o, i ? " %c" : "%c", p->seg[i]);
		for (int j = 0; j < nparams(p->seg[i]); j++) o += sprintf(o, " %g", p->par[k++]);
	}
	return s;
}
#define PATH(h) Path *p = ptr(h, T_PATH); if (!p) return fail(E_NPE, "no path")
#define VPATH(h) Path *p = ptr(h, T_PATH); if (!p) { fail(E_NPE, "no path"); return; }
JNIEXPORT jint FN(m2g_SVGPathImpl, create)(JNIEnv *env, jclass c, jint ctx) { return ret(newObj(T_PATH, 11, calloc(1, sizeof(Path)))); }
JNIEXPORT jint FN(m2g_SVGPathImpl, getNumberOfSegments)(JNIEnv *env, jclass c, jint h) { PATH(h); return p->nseg; }
JNIEXPORT jint FN(m2g_SVGPathImpl, getSegment)(JNIEnv *env, jclass c, jint h, jint i) {
	PATH(h);
	if (i < 0 || i >= p->nseg) return fail(D_INDEX, "segment index out of range");
	return p->seg[i];
}
JNIEXPORT jfloat FN(m2g_SVGPathImpl, getSegmentParam)(JNIEnv *env, jclass c, jint h, jint i, jint k) {
	PATH(h);
	if (i < 0 || i >= p->nseg || k < 0 || k >= nparams(p->seg[i])) return fail(D_INDEX, "parameter index out of range");
	return p->par[paramIndex(p, i) + k];
}
JNIEXPORT void FN(m2g_SVGPathImpl, moveTo)(JNIEnv *env, jclass c, jint h, jfloat x, jfloat y) { VPATH(h); float v[] = { x, y }; addSeg(p, 'M', v); }
JNIEXPORT void FN(m2g_SVGPathImpl, lineTo)(JNIEnv *env, jclass c, jint h, jfloat x, jfloat y) { VPATH(h); float v[] = { x, y }; addSeg(p, 'L', v); }
JNIEXPORT void FN(m2g_SVGPathImpl, quadTo)(JNIEnv *env, jclass c, jint h, jfloat a, jfloat b, jfloat x, jfloat y) { VPATH(h); float v[] = { a, b, x, y }; addSeg(p, 'Q', v); }
JNIEXPORT void FN(m2g_SVGPathImpl, curveTo)(JNIEnv *env, jclass c, jint h, jfloat a, jfloat b, jfloat d, jfloat e, jfloat x, jfloat y) {
	VPATH(h); float v[] = { a, b, d, e, x, y }; addSeg(p, 'C', v);
}
JNIEXPORT void FN(m2g_SVGPathImpl, close)(JNIEnv *env, jclass c, jint h) { VPATH(h); addSeg(p, 'Z', NULL); }

/* ---- colours ---- */

/* Returns 0xFFRRGGBB, 0 for none, or -1 when the text is no colour. */
static int parseColor(const char *s) {
	static const char *names[] = { "black", "0", "white", "ffffff", "red", "ff0000", "green", "8000", "lime", "ff00",
		"blue", "ff", "yellow", "ffff00", "gray", "808080", "silver", "c0c0c0", "navy", "80", "purple", "800080",
		"orange", "ffa500", "aqua", "ffff", "fuchsia", "ff00ff", "maroon", "800000", "olive", "808000", "teal", "8080", NULL };
	unsigned r, g, b;
	if (!s || !strcmp(s, "none")) return 0;
	for (int i = 0; names[i]; i += 2) if (!strcmp(s, names[i])) return 0xff000000 | strtol(names[i + 1], NULL, 16);
	if (*s == '#' && strlen(s) == 7) return 0xff000000 | strtol(s + 1, NULL, 16);
	if (*s == '#' && strlen(s) == 4) { int v = strtol(s + 1, NULL, 16); return 0xff000000 | (v >> 8 & 15) * 0x110000 | (v >> 4 & 15) * 0x1100 | (v & 15) * 0x11; }
	if (sscanf(s, "rgb(%u,%u,%u)", &r, &g, &b) == 3 && r < 256 && g < 256 && b < 256) return 0xff000000 | r << 16 | g << 8 | b;
	return -1;
}

/* ---- typed traits ---- */

static int named(JNIEnv *env, jstring name, const char *list, char *out) {
	if (!name) return fail(E_NPE, "name is null");
	char *nm = jstr(env, name);
	snprintf(out, 32, "%s", nm);
	int ok = listed(list, nm);
	if (!ok) fail(isTrait(nm) ? D_TYPE_MISMATCH : D_NOT_SUPPORTED, "trait of another type");
	free(nm);
	return ok;
}
JNIEXPORT jint FN(m2g_SVGElementImpl, getMatrixTrait)(JNIEnv *env, jclass c, jint h, jstring name) {
	ELEM(h); char nm[32]; float m[6];
	if (!named(env, name, " transform ", nm)) return 0;
	parseTransform(attr(n, nm), m);
	return ret(newMat(m));
}
JNIEXPORT jint FN(m2g_SVGElementImpl, setMatrixTrait)(JNIEnv *env, jclass c, jint h, jstring name, jint v) {
	ELEM(h); char nm[32], buf[200];
	if (!named(env, name, " transform ", nm)) return 0;
	Mat *x = ptr(v, T_MAT);
	if (!x) return fail(E_NPE, "matrix is null");
	snprintf(buf, sizeof buf, "matrix(%g %g %g %g %g %g)", x->m[0], x->m[1], x->m[2], x->m[3], x->m[4], x->m[5]);
	setAttr(n, nm, buf); modified(n->img);
	return cbl(n->img);
}
JNIEXPORT jint FN(m2g_SVGElementImpl, getRectTrait)(JNIEnv *env, jclass c, jint h, jstring name) {
	ELEM(h); char nm[32]; float v[4]; const char *s;
	if (!named(env, name, " viewBox ", nm)) return 0;
	s = attr(n, nm);
	return s && floats(&s, v, 4) == 4 ? ret(newRect(v[0], v[1], v[2], v[3])) : 0;
}
JNIEXPORT jint FN(m2g_SVGElementImpl, setRectTrait)(JNIEnv *env, jclass c, jint h, jstring name, jint v) {
	ELEM(h); char nm[32], buf[100];
	if (!named(env, name, " viewBox ", nm)) return 0;
	float *r = ptr(v, T_RECT);
	if (!r) return fail(E_NPE, "rect is null");
	if (r[2] < 0 || r[3] < 0) return fail(S_INVALID_VALUE, "negative size");
	snprintf(buf, sizeof buf, "%g %g %g %g", r[0], r[1], r[2], r[3]);
	setAttr(n, nm, buf); modified(n->img);
	return cbl(n->img);
}
JNIEXPORT jint FN(m2g_SVGElementImpl, getPathTrait)(JNIEnv *env, jclass c, jint h, jstring name) {
	ELEM(h); char nm[32];
	if (!named(env, name, " d ", nm)) return 0;
	Path *p = calloc(1, sizeof(Path));
	parsePath(attr(n, nm), p);
	return ret(newObj(T_PATH, 11, p));
}
JNIEXPORT jint FN(m2g_SVGElementImpl, setPathTrait)(JNIEnv *env, jclass c, jint h, jstring name, jint v) {
	ELEM(h); char nm[32];
	if (!named(env, name, " d ", nm)) return 0;
	Path *p = ptr(v, T_PATH);
	if (!p) return fail(E_NPE, "path is null");
	if (p->nseg && p->seg[0] != 'M') return fail(S_INVALID_VALUE, "a path begins with moveTo");
	char *s = writePath(p);
	setAttr(n, nm, s); free(s); modified(n->img);
	return cbl(n->img);
}
JNIEXPORT jint FN(m2g_SVGElementImpl, getRGBColorTrait)(JNIEnv *env, jclass c, jint h, jstring name) {
	ELEM(h); char nm[32];
	if (!named(env, name, " fill stroke color ", nm)) return 0;
	const char *s = attr(n, nm);
	int col = parseColor(s ? s : strcmp(nm, "stroke") ? "black" : "none");
	return col == -1 ? 0 : col;
}
JNIEXPORT jint FN(m2g_SVGElementImpl, setRGBColorTrait)(JNIEnv *env, jclass c, jint h, jstring name, jint argb) {
	ELEM(h); char nm[32], buf[16];
	if (!named(env, name, " fill stroke color ", nm)) return 0;
	if (!argb) return fail(E_NPE, "color is null");
	snprintf(buf, sizeof buf, "#%06x", argb & 0xffffff);
	setAttr(n, nm, buf); modified(n->img);
	return cbl(n->img);
}

/* ---- geometry ---- */

typedef struct { float *x, *y; int n; } Poly; /* sub-paths split by NAN */
static void pt(Poly *p, const float *m, float x, float y) {
	p->x = realloc(p->x, (p->n + 1) * sizeof(float)); p->y = realloc(p->y, (p->n + 1) * sizeof(float));
	if (isnan(x)) p->x[p->n] = p->y[p->n] = NAN; else apply(m, x, y, &p->x[p->n], &p->y[p->n]);
	p->n++;
}
static int isShape(Node *n) { return n->name && listed(" rect circle ellipse line path polyline polygon ", n->name); }
static int hidden(Node *n) {
	const char *d = attr(n, "display"), *v = attr(n, "visibility");
	return (d && !strcmp(d, "none")) || (v && !strcmp(v, "hidden")) || !strcmp(n->name, "defs");
}
/* Appends the outline of a shape, in the space that m maps from. */
static void shape(Node *n, const float *m, Poly *p) {
	const char *nm = n->name;
	float x = num(attr(n, "x")), y = num(attr(n, "y")), w = num(attr(n, "width")), h = num(attr(n, "height"));
	if (!strcmp(nm, "rect")) { if (w > 0 && h > 0) { pt(p, m, x, y); pt(p, m, x + w, y); pt(p, m, x + w, y + h); pt(p, m, x, y + h); } }
	else if (!strcmp(nm, "circle") || !strcmp(nm, "ellipse")) {
		float cx = num(attr(n, "cx")), cy = num(attr(n, "cy")), rx = num(attr(n, nm[0] == 'c' ? "r" : "rx")), ry = nm[0] == 'c' ? rx : num(attr(n, "ry"));
		for (int i = 0; rx > 0 && ry > 0 && i < 64; i++) pt(p, m, cx + rx * cosf(i * (float)M_PI / 32), cy + ry * sinf(i * (float)M_PI / 32));
	} else if (!strcmp(nm, "line")) { pt(p, m, num(attr(n, "x1")), num(attr(n, "y1"))); pt(p, m, num(attr(n, "x2")), num(attr(n, "y2"))); }
	else if (!strcmp(nm, "polyline") || !strcmp(nm, "polygon")) {
		const char *s = attr(n, "points"); float v[2];
		while (s && floats(&s, v, 2) == 2) pt(p, m, v[0], v[1]);
	} else if (!strcmp(nm, "path")) {
		Path path = { 0 }; int k = 0; float cx = 0, cy = 0, sx = 0, sy = 0;
		parsePath(attr(n, "d"), &path);
		for (int i = 0; i < path.nseg; i++) {
			float *v = path.par + k; char t = path.seg[i];
			if (t == 'M') { if (p->n) pt(p, m, NAN, 0); pt(p, m, v[0], v[1]); sx = v[0]; sy = v[1]; }
			else if (t == 'L') pt(p, m, v[0], v[1]);
			else if (t == 'Z') pt(p, m, sx, sy);
			else for (int j = 1; j <= 16; j++) {
				float u = j / 16.f, a = 1 - u;
				if (t == 'Q') pt(p, m, a * a * cx + 2 * a * u * v[0] + u * u * v[2], a * a * cy + 2 * a * u * v[1] + u * u * v[3]);
				else pt(p, m, a * a * a * cx + 3 * a * a * u * v[0] + 3 * a * u * u * v[2] + u * u * u * v[4],
					a * a * a * cy + 3 * a * a * u * v[1] + 3 * a * u * u * v[3] + u * u * u * v[5]);
			}
			if (nparams(t)) { cx = v[nparams(t) - 2]; cy = v[nparams(t) - 1]; } else { cx = sx; cy = sy; }
			k += nparams(t);
		}
		free(path.seg); free(path.par);
	}
}
/* Appends the geometry of n and its visible descendants; m maps n's own space. */
static void collect(Node *n, const float *m, Poly *p) {
	if (isShape(n)) { if (p->n) pt(p, m, NAN, 0); shape(n, m, p); return; }
	for (Node *c = n->first; c; c = c->next) {
		float t[6];
		if (hidden(c)) continue;
		parseTransform(attr(c, "transform"), t); mul(t, m, t);
		collect(c, t, p);
	}
}
static int bounds(Poly *p, float *r) {
	float x0 = INFINITY, y0 = INFINITY, x1 = -INFINITY, y1 = -INFINITY;
	for (int i = 0; i < p->n; i++) if (!isnan(p->x[i])) {
		x0 = fminf(x0, p->x[i]); y0 = fminf(y0, p->y[i]); x1 = fmaxf(x1, p->x[i]); y1 = fmaxf(y1, p->y[i]);
	}
	free(p->x); free(p->y);
	if (x0 > x1) return 0;
	r[0] = x0; r[1] = y0; r[2] = x1 - x0; r[3] = y1 - y0;
	return 1;
}
/* The image's viewport transform: user translate, scale and rotate after the viewBox mapping. */
static void viewMatrix(Img *img, float *m) {
	float v[4], t[6] = { 1, 0, 0, 1, 0, 0 }; const char *s = attr(root(img), "viewBox");
	ident(m); m[4] = img->tx; m[5] = img->ty; m[0] = m[3] = img->scale;
	rot(m, img->rotate);
	if (s && floats(&s, v, 4) == 4 && v[2] > 0 && v[3] > 0) {
		float k = fminf(img->vpw / v[2], img->vph / v[3]);
		t[0] = t[3] = k; t[4] = (img->vpw - v[2] * k) / 2 - v[0] * k; t[5] = (img->vph - v[3] * k) / 2 - v[1] * k;
	}
	mul(m, m, t);
}
static void ctm(Node *n, float *m) {
	float t[6];
	if (n->parent && !n->parent->isDoc) ctm(n->parent, m);
	else if (n->img->doc->first == n) { viewMatrix(n->img, m); return; }
	else ident(m);
	parseTransform(attr(n, "transform"), t); mul(m, m, t);
}
static int attached(Node *n) { while (n->parent) n = n->parent; return n->isDoc; }
#define LOC(h) ELEM(h); if (!attached(n)) return 0
JNIEXPORT jint FN(m2g_SVGLocatableElementImpl, getBBox)(JNIEnv *env, jclass c, jint h) {
	ELEM(h); Poly p = { 0 }; float m[6], r[4];
	ident(m); collect(n, m, &p);
	return bounds(&p, r) ? ret(newRect(r[0], r[1], r[2], r[3])) : 0;
}
JNIEXPORT jint FN(m2g_SVGLocatableElementImpl, getScreenCTM)(JNIEnv *env, jclass c, jint h) {
	LOC(h); float m[6];
	ctm(n, m);
	return ret(newMat(m));
}
JNIEXPORT jint FN(m2g_SVGLocatableElementImpl, getScreenBBox)(JNIEnv *env, jclass c, jint h) {
	LOC(h); Poly p = { 0 }; float m[6], r[4];
	ctm(n, m); collect(n, m, &p);
	return bounds(&p, r) ? ret(newRect(r[0], r[1], r[2], r[3])) : 0;
}

/* ---- svg root ---- */

#define ROOT(h) ELEM(h); Img *img = n->img
JNIEXPORT jfloat FN(m2g_SVGSVGElementImpl, getCurrentScale)(JNIEnv *env, jclass c, jint h) { ROOT(h); return img->scale; }
JNIEXPORT jint FN(m2g_SVGSVGElementImpl, setCurrentScale)(JNIEnv *env, jclass c, jint h, jfloat v) {
	ROOT(h);
	if (v == 0) return fail(D_INVALID_ACCESS, "scale of zero");
	img->scale = v; modified(img);
	return cbl(img);
}
JNIEXPORT jfloat FN(m2g_SVGSVGElementImpl, getCurrentRotate)(JNIEnv *env, jclass c, jint h) { ROOT(h); return img->rotate; }
JNIEXPORT jint FN(m2g_SVGSVGElementImpl, setCurrentRotate)(JNIEnv *env, jclass c, jint h, jfloat v) { ROOT(h); img->rotate = v; modified(img); return cbl(img); }
JNIEXPORT jint FN(m2g_SVGSVGElementImpl, getCurrentTranslate)(JNIEnv *env, jclass c, jint h) {
	ROOT(h);
	if (!img->pointh) img->pointh = newObj(T_POINT, 12, img);
	return ret(img->pointh);
}
JNIEXPORT jfloat FN(m2g_SVGSVGElementImpl, getCurrentTime)(JNIEnv *env, jclass c, jint h) { ROOT(h); return img->time; }
static void animate(Img *img, int moved);
JNIEXPORT jint FN(m2g_SVGSVGElementImpl, setCurrentTime)(JNIEnv *env, jclass c, jint h, jfloat t) {
	ROOT(h);
	if (t < 0) return fail(E_IAE, "negative time");
	img->time = t; animate(img, 1);
	return cbl(img);
}

/* ---- animation ---- */

static float animEnd(Node *a, float *b) {
	const char *bs = attr(a, "begin"), *d = attr(a, "dur");
	*b = a->begin >= 0 ? a->begin : bs && !strcmp(bs, "indefinite") ? INFINITY : num(bs);
	return fminf(a->end, d && strcmp(d, "indefinite") ? *b + num(d) : INFINITY);
}
/* Sets each animate and set element's target trait for the document time; a moved time, or a
   changed trait, is reported to the animators. */
static void animate(Img *img, int moved) {
	Node *r = root(img);
	int changed = 0;
	for (Node *a = r; a; a = nextInTree(a, r)) {
		if (!a->name || elemClass(a->name) != 8) continue;
		const char *an = attr(a, "attributeName"), *href = attr(a, "href"), *to = attr(a, "to"), *from = attr(a, "from");
		Node *t = href && *href == '#' ? byId(r, href + 1) : a->parent;
		if (!an || !to || !t || t->isDoc) continue;
		if (!a->base) a->base = strdup(attr(t, an) ? attr(t, an) : "");
		float b, e = animEnd(a, &b), now = img->time;
		const char *fill = attr(a, "fill"), *d = attr(a, "dur");
		char buf[32]; const char *v;
		if (now < b || (now >= e && !(fill && !strcmp(fill, "freeze")))) v = a->base;
		else if (!strcmp(a->name, "set") || !d) v = to;
		else {
			float k = fminf((now - b) / num(d), 1);
			if (!from) from = a->base;
			char *end;
			float f0 = strtof(from, &end);
			if (end != from && parseColor(from) == -1) { snprintf(buf, sizeof buf, "%g", f0 + (num(to) - f0) * k); v = buf; }
			else v = k < 0.5f ? from : to;
		}
		if (!attr(t, an) || strcmp(attr(t, an), v)) { setAttr(t, an, v); changed = 1; }
	}
	if ((changed || moved) && img->modify) request(img, 2, NULL, NULL);
}
JNIEXPORT jint FN(m2g_SVGImageImpl, incrementTime)(JNIEnv *env, jclass c, jint h, jfloat s) {
	IMG(h);
	if (s < 0) return fail(E_IAE, "negative time");
	img->time += s;
	if (root(img)) animate(img, 1);
	return cbl(img);
}
JNIEXPORT jfloat FN(m2g_SVGImageImpl, getCurrentTime)(JNIEnv *env, jclass c, jint h) { IMG(h); return img->time; }
JNIEXPORT jfloat FN(m2g_SVGImageImpl, getTimeUntilNextChange)(JNIEnv *env, jclass c, jint h) {
	IMG(h);
	Node *r = root(img);
	float next = -1, b;
	for (Node *a = r; a; a = nextInTree(a, r))
		if (a->name && elemClass(a->name) == 8 && animEnd(a, &b) > img->time && b < INFINITY)
			next = b > img->time ? (next < 0 ? b - img->time : fminf(next, b - img->time)) : 0;
	return next;
}
static int animCall(Node *n, float t, int begin) {
	if (begin) { n->begin = t; n->end = INFINITY; } else n->end = t;
	animate(n->img, 0);
	return cbl(n->img);
}
JNIEXPORT jint FN(m2g_SVGAnimationElementImpl, beginElementAt)(JNIEnv *env, jclass c, jint h, jfloat o) { ELEM(h); return animCall(n, n->img->time + o, 1); }
JNIEXPORT jint FN(m2g_SVGAnimationElementImpl, endElementAt)(JNIEnv *env, jclass c, jint h, jfloat o) { ELEM(h); return animCall(n, n->img->time + o, 0); }

/* ---- events ---- */

JNIEXPORT void FN(m2g_SVGElementImpl, setEventCallbacks)(JNIEnv *env, jclass c, jint h, jint eid, jboolean on) {
	Node *n = ptr(h, T_ELEM);
	if (n && eid >= 0 && eid < 4) n->evmask = on ? n->evmask | 1 << eid : n->evmask & ~(1 << eid);
}
static int inside(Poly *p, float x, float y) {
	int in = 0, s = 0;
	for (int i = 0; i <= p->n; i++) {
		if (i == p->n || isnan(p->x[i])) {
			for (int j = s, k = i - 1; j < i; k = j++)
				if ((p->y[j] > y) != (p->y[k] > y) && x < p->x[k] + (y - p->y[k]) * (p->x[j] - p->x[k]) / (p->y[j] - p->y[k])) in = !in;
			s = i + 1;
		}
	}
	return in;
}
JNIEXPORT jint FN(m2g_SVGImageImpl, dispatchMouseEvent)(JNIEnv *env, jclass c, jint h, jint x, jint y) {
	IMG(h);
	Node *r = root(img), *hit = NULL;
	for (Node *n = r; n; n = nextInTree(n, r)) {
		Node *a = n; int vis = 1;
		for (; a && !a->isDoc; a = a->parent) if (hidden(a)) vis = 0;
		if (!vis || !isShape(n)) continue;
		Poly p = { 0 }; float m[6];
		ctm(n, m); shape(n, m, &p);
		if (inside(&p, x + 0.5f, y + 0.5f)) hit = n;
		free(p.x); free(p.y);
	}
	if (hit) event(hit, 3, 0);
	return cbl(img);
}
JNIEXPORT jint FN(m2g_SVGImageImpl, activate)(JNIEnv *env, jclass c, jint h) {
	IMG(h);
	if (img->focus) event(img->focus, 5, 1);
	return cbl(img);
}
JNIEXPORT jint FN(m2g_SVGImageImpl, focusOn)(JNIEnv *env, jclass c, jint h, jint eh) {
	IMG(h);
	Node *e = ptr(eh, T_ELEM);
	if (eh && (!e || e->img != img)) return fail(D_WRONG_DOC, "element is from another image");
	if (img->focus != e) {
		if (img->focus) event(img->focus, 8, 3);
		img->focus = e;
		if (e) event(e, 7, 2);
	}
	return cbl(img);
}

/* ---- surfaces and rendering ---- */

typedef struct { int cx, cy, cw, ch, vx, vy, vw, vh, off, stride, bound, trash; } Surf;
typedef struct { float alpha; int bg; } SG;
static Surf *curSurf;
#define SURF(h) Surf *s = ptr(h, T_SURF); if (!s) return
JNIEXPORT jint FN(commons_surface_SurfaceManager, create)(JNIEnv *env, jclass c, jint ctx) { return ret(newObj(T_SMGR, 0, NULL)); }
JNIEXPORT jint FN(commons_surface_Surface, create)(JNIEnv *env, jclass c, jint m) { return ret(newObj(T_SURF, 0, calloc(1, sizeof(Surf)))); }
/* No direct access to an lcdui Graphics: the Java side draws through a pixel array instead. */
JNIEXPORT jboolean FN(commons_surface_Surface, initAsGraphics)(JNIEnv *env, jclass c, jint h, jobject g, jintArray geo) { return JNI_FALSE; }
JNIEXPORT void FN(commons_surface_Surface, deinit)(JNIEnv *env, jclass c, jint h) { SURF(h); s->bound = 0; }
JNIEXPORT void FN(commons_surface_Surface, bindGraphics)(JNIEnv *env, jclass c, jint h, jboolean t) { SURF(h); s->bound = 1; curSurf = s; }
JNIEXPORT void FN(commons_surface_Surface, bindBackBuffer)(JNIEnv *env, jclass c, jint h) { SURF(h); s->bound = 1; curSurf = s; }
JNIEXPORT void FN(commons_surface_Surface, bindIntArray)(JNIEnv *env, jclass c, jint h, jint off, jint stride, jboolean get, jboolean pre, jboolean trash, jboolean ind) {
	SURF(h);
	s->off = off; s->stride = stride; s->bound = 2; s->trash = trash; curSurf = s;
}
JNIEXPORT void FN(commons_surface_Surface, setGeometry)(JNIEnv *env, jclass c, jint h, jint cx, jint cy, jint cw, jint ch, jint vx, jint vy, jint vw, jint vh) {
	SURF(h);
	*s = (Surf){ cx, cy, cw, ch, vx, vy, vw, vh, s->off, s->stride, s->bound, s->trash };
}
JNIEXPORT void FN(commons_surface_Surface, unbind)(JNIEnv *env, jclass c, jint h) { SURF(h); s->bound = 0; if (curSurf == s) curSurf = NULL; }
JNIEXPORT jboolean FN(commons_surface_Surface, flush)(JNIEnv *env, jclass c, jint h, jobject lock, jboolean to, jboolean swap) { return JNI_TRUE; }

JNIEXPORT jint FN(m2g_ScalableGraphicsImpl, create)(JNIEnv *env, jclass c, jint lib) {
	SG *g = malloc(sizeof(SG)); g->alpha = 1; g->bg = 0;
	return ret(newObj(T_SG, 1, g));
}
JNIEXPORT void FN(m2g_ScalableGraphicsImpl, setRenderingQuality)(JNIEnv *env, jclass c, jint h, jint q) {}
JNIEXPORT void FN(m2g_ScalableGraphicsImpl, setTransparency)(JNIEnv *env, jclass c, jint h, jfloat a) { SG *g = ptr(h, T_SG); if (g) g->alpha = a; }
JNIEXPORT void FN(m2g_ScalableGraphicsImpl, setBackgroundColor)(JNIEnv *env, jclass c, jint h, jint v) { SG *g = ptr(h, T_SG); if (g) g->bg = v; }

typedef struct { jint *px; Surf *s; float alpha; } Target;
static void plot(Target *t, int x, int y, int argb) {
	Surf *s = t->s;
	if (x < s->cx || y < s->cy || x >= s->cx + s->cw || y >= s->cy + s->ch) return;
	jint *d = &t->px[s->off + (y - s->cy) * s->stride + (x - s->cx)];
	int a = (int)(t->alpha * 255);
	if (a >= 255) { *d = argb; return; }
	int r = 0;
	for (int sh = 0; sh < 24; sh += 8) r |= ((((argb >> sh) & 255) * a + ((*d >> sh) & 255) * (255 - a)) / 255) << sh;
	int da = (*d >> 24) & 255;
	*d = r | (a + da * (255 - a) / 255) << 24;
}
/* Even-odd scanline fill, sampling pixel centres. */
static void fill(Target *t, Poly *p, int argb) {
	float y0 = INFINITY, y1 = -INFINITY, xs[512];
	for (int i = 0; i < p->n; i++) if (!isnan(p->y[i])) { y0 = fminf(y0, p->y[i]); y1 = fmaxf(y1, p->y[i]); }
	for (int y = (int)fmaxf(floorf(y0), t->s->cy); y <= y1 && y < t->s->cy + t->s->ch; y++) {
		float cy = y + 0.5f; int nx = 0, s = 0;
		for (int i = 0; i <= p->n; i++) {
			if (i < p->n && !isnan(p->x[i])) continue;
			for (int j = s, k = i - 1; j < i && nx < 512; k = j++)
				if ((p->y[j] > cy) != (p->y[k] > cy)) xs[nx++] = p->x[k] + (cy - p->y[k]) * (p->x[j] - p->x[k]) / (p->y[j] - p->y[k]);
			s = i + 1;
		}
		for (int i = 1; i < nx; i++) for (int j = i; j > 0 && xs[j] < xs[j - 1]; j--) { float v = xs[j]; xs[j] = xs[j - 1]; xs[j - 1] = v; }
		for (int i = 0; i + 1 < nx; i += 2)
			for (int x = (int)ceilf(xs[i] - 0.5f); x + 0.5f < xs[i + 1]; x++) plot(t, x, y, argb);
	}
}
static void stroke(Target *t, Poly *p, float w, int closed, int argb) {
	int s = 0;
	for (int i = 0; i <= p->n; i++) {
		if (i < p->n && !isnan(p->x[i])) continue;
		for (int j = s; j + 1 < i + (closed && i - s > 2); j++) {
			int k = j + 1 < i ? j + 1 : s;
			float dx = p->x[k] - p->x[j], dy = p->y[k] - p->y[j], l = sqrtf(dx * dx + dy * dy);
			if (l == 0) continue;
			float nx = -dy / l * w / 2, ny = dx / l * w / 2;
			float qx[4] = { p->x[j] + nx, p->x[k] + nx, p->x[k] - nx, p->x[j] - nx }, qy[4] = { p->y[j] + ny, p->y[k] + ny, p->y[k] - ny, p->y[j] - ny };
			Poly q = { qx, qy, 4 };
			fill(t, &q, argb);
		}
		s = i + 1;
	}
}
static const char *inherited(Node *n, const char *name) {
	for (; n && !n->isDoc; n = n->parent) if (attr(n, name)) return attr(n, name);
	return NULL;
}
static void draw(Target *t, Node *n, const float *m) {
	if (hidden(n) || elemClass(n->name) == 8) return;
	if (isShape(n)) {
		Poly p = { 0 };
		const char *f = inherited(n, "fill"), *st = inherited(n, "stroke"), *sw = inherited(n, "stroke-width");
		int fc = parseColor(f ? f : "black"), sc = parseColor(st ? st : "none");
		shape(n, m, &p);
		if (fc != 0 && fc != -1 && strcmp(n->name, "line") && strcmp(n->name, "polyline")) fill(t, &p, fc);
		if (sc != 0 && sc != -1) stroke(t, &p, (sw ? num(sw) : 1) * sqrtf(fabsf(m[0] * m[3] - m[1] * m[2])), strcmp(n->name, "line") && strcmp(n->name, "polyline") && strcmp(n->name, "path"), sc);
		free(p.x); free(p.y);
		return;
	}
	for (Node *c = n->first; c; c = c->next) {
		float cm[6];
		parseTransform(attr(c, "transform"), cm); mul(cm, m, cm);
		draw(t, c, cm);
	}
}
JNIEXPORT void FN(m2g_ScalableGraphicsImpl, render)(JNIEnv *env, jclass c, jint h, jint ih, jobject lock) {
	SG *g = ptr(h, T_SG);
	Img *img = ptr(ih, T_IMG);
	if (!g || !img) { fail(E_NPE, "no image"); return; }
	if (!curSurf || curSurf->bound != 2) { fail(E_ISE, "no target bound"); return; }
	jintArray arr = (*env)->GetObjectArrayElement(env, lock, 2);
	if (!arr || !root(img)) return;
	Target t = { (*env)->GetIntArrayElements(env, arr, NULL), curSurf, g->alpha };
	/* The indirect array starts as the background when old contents are trashed, else transparent */
	for (int y = 0; y < curSurf->ch; y++)
		for (int x = 0; x < curSurf->cw; x++) t.px[curSurf->off + y * curSurf->stride + x] = curSurf->trash ? g->bg | 0xff000000 : 0;
	float m[6], v[6] = { 1, 0, 0, 1, curSurf->vx, curSurf->vy };
	viewMatrix(img, m); mul(m, v, m);
	draw(&t, root(img), m);
	(*env)->ReleaseIntArrayElements(env, arr, t.px, 0);
}

/* ---- generated documents ---- */

/* Writes a random SVG document; the same arguments give the same text. */
JNIEXPORT jint FN(m2g_Library, generateRandomSVG)(JNIEnv *env, jclass c, jint lib, jint minObjects, jint maxCallbacks, jboolean anims, jboolean cbls) {
	unsigned seed = minObjects * 7919u + maxCallbacks * 31u + anims * 2 + cbls;
	int n = minObjects > 0 ? minObjects : 1, cap = 256 + n * 320, len;
	char *s = malloc(cap);
#define RND(k) ((seed = seed * 1103515245u + 12345u) >> 16) % (k)
	len = sprintf(s, "<svg xmlns=\"" SVGNS "\" width=\"100\" height=\"100\" viewBox=\"0 0 100 100\">\n");
	for (int i = 0; i < n; i++) {
		int col = RND(0x1000000), isRect = RND(2);
		const char *tag = isRect ? "rect" : "circle", *size = isRect ? "width" : "r";
		/* Each draw is its own declarator, so the draws happen in a fixed order. */
		if (isRect) {
			int x = RND(80), y = RND(80), w = 1 + RND(40), h = 1 + RND(40);
			len += sprintf(s + len, "<rect id=\"e%d\" x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" fill=\"#%06x\"", i, x, y, w, h, col);
		} else {
			int cx = RND(100), cy = RND(100), r = 1 + RND(30);
			len += sprintf(s + len, "<circle id=\"e%d\" cx=\"%d\" cy=\"%d\" r=\"%d\" fill=\"#%06x\"", i, cx, cy, r, col);
		}
		if (anims) {
			int to = 2 + RND(30), begin = RND(3), dur = 1 + RND(4);
			len += sprintf(s + len, "><animate attributeName=\"%s\" from=\"1\" to=\"%d\" begin=\"%d\" dur=\"%d\"/></%s>\n", size, to, begin, dur, tag);
		} else len += sprintf(s + len, "/>\n");
	}
	len += sprintf(s + len, "</svg>\n");
	free(generated); generated = s;
	return len;
}
JNIEXPORT void FN(m2g_Library, getGeneratedSVG)(JNIEnv *env, jclass c, jint lib, jbyteArray b) {
	if (generated && b) (*env)->SetByteArrayRegion(env, b, 0, strlen(generated), (jbyte *)generated);
}
