/* Stand-in for the native eToken APDU library together with the token it drives: the token is the folder named
   by the card terminal, with the files pin and serial and one subfolder of files (named in hex) per key container. */
#include <jni.h>
#include <dirent.h>
#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define FN(name) JNICALL Java_ru_valvaria_etoken_cryptopro_jcp_APDUStub_##name
#define TOKEN ((Token *)(intptr_t)tokenId)

typedef struct
{
	char root[PATH_MAX];
	char dir[NAME_MAX + 1];
	int verified;
} Token;

static int fail(JNIEnv *env, const char *cls, const char *msg)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
	return -1;
}

static int io(JNIEnv *env, const char *msg)
{
	return fail(env, "java/io/IOException", msg);
}

static int need_pin(JNIEnv *env, Token *t)
{
	return t->verified ? 0 : io(env, "PIN not verified");
}

/* the path of a file of the open container folder */
static int file_path(JNIEnv *env, Token *t, jint name, char *path)
{
	if (!t->dir[0])
		return io(env, "No folder open");
	snprintf(path, PATH_MAX, "%s/%s/%x", t->root, t->dir, name);
	return 0;
}

static int read_text(JNIEnv *env, Token *t, const char *name, char *text, size_t size)
{
	char path[PATH_MAX];
	snprintf(path, PATH_MAX, "%s/%s", t->root, name);
	FILE *f = fopen(path, "r");
	if (!f)
		return io(env, "Token file missing");
	text[fread(text, 1, size - 1, f)] = 0;
	fclose(f);
	return 0;
}

static void write_file(JNIEnv *env, const char *path, const void *data, size_t size)
{
	FILE *f = fopen(path, "wb");
	if (!f)
	{
		io(env, "Cannot write file");
		return;
	}
	fwrite(data, 1, size, f);
	fclose(f);
}

static int pin_text(JNIEnv *env, jcharArray pin, char *text)
{
	jchar chars[63];
	if (!pin)
		return io(env, "Password missing");
	jsize n = (*env)->GetArrayLength(env, pin);
	if (n > 63)
		n = 63;
	(*env)->GetCharArrayRegion(env, pin, 0, n, chars);
	for (jsize i = 0; i < n; i++)
		text[i] = (char)chars[i];
	text[n] = 0;
	return 0;
}

static int check_pin(JNIEnv *env, Token *t, jcharArray pin)
{
	char given[64], stored[64];
	if (pin_text(env, pin, given) || read_text(env, t, "pin", stored, sizeof stored))
		return -1;
	return strcmp(given, stored) ? fail(env, "java/security/UnrecoverableKeyException", "Wrong PIN") : 0;
}

static jobject call(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	return (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig));
}

JNIEXPORT jlong FN(createToken)(JNIEnv *env, jobject self, jobject cs)
{
	jobject channel = call(env, cs, "getCardChannel", "()Lopencard/core/service/CardChannel;");
	if (!channel)
		return io(env, "No card channel");
	jobject terminal = call(env, channel, "getCardTerminal", "()Lopencard/core/terminal/CardTerminal;");
	jstring name = call(env, terminal, "getName", "()Ljava/lang/String;");
	const char *root = (*env)->GetStringUTFChars(env, name, NULL);
	Token *t = calloc(1, sizeof(Token));
	snprintf(t->root, PATH_MAX, "%s", root);
	(*env)->ReleaseStringUTFChars(env, name, root);
	return (jlong)(intptr_t)t;
}

JNIEXPORT void FN(destroyToken)(JNIEnv *env, jobject self, jobject cs, jlong tokenId)
{
	free(TOKEN);
}

JNIEXPORT void FN(Login)(JNIEnv *env, jobject self, jobject cs, jlong tokenId, jcharArray pin)
{
	TOKEN->verified = !check_pin(env, TOKEN, pin);
}

JNIEXPORT void FN(Logout)(JNIEnv *env, jobject self, jobject cs, jlong tokenId)
{
	TOKEN->verified = 0;
}

JNIEXPORT jstring FN(getTokenSerial)(JNIEnv *env, jobject self, jobject cs, jlong tokenId)
{
	char serial[64];
	return read_text(env, TOKEN, "serial", serial, sizeof serial) ? NULL : (*env)->NewStringUTF(env, serial);
}

JNIEXPORT jstring FN(getDirList)(JNIEnv *env, jobject self, jobject cs, jlong tokenId)
{
	struct dirent **entries;
	struct stat st;
	char list[4096] = "", path[PATH_MAX];
	int n = scandir(TOKEN->root, &entries, NULL, alphasort);
	if (n < 0)
		return io(env, "No token folder"), NULL;
	for (int i = 0; i < n; i++)
	{
		snprintf(path, PATH_MAX, "%s/%s", TOKEN->root, entries[i]->d_name);
		if (entries[i]->d_name[0] != '.' && !stat(path, &st) && S_ISDIR(st.st_mode))
		{
			size_t len = strlen(list);
			snprintf(list + len, sizeof list - len, "%s%s", len ? "\\" : "", entries[i]->d_name);
		}
		free(entries[i]);
	}
	free(entries);
	return (*env)->NewStringUTF(env, list);
}

JNIEXPORT void FN(openDir)(JNIEnv *env, jobject self, jobject cs, jlong tokenId, jstring folderName, jboolean bCreate)
{
	char folder[NAME_MAX + 1], path[PATH_MAX];
	struct stat st;
	const char *name = (*env)->GetStringUTFChars(env, folderName, NULL);
	snprintf(folder, sizeof folder, "%s", name);
	(*env)->ReleaseStringUTFChars(env, folderName, name);
	snprintf(path, PATH_MAX, "%s/%s", TOKEN->root, folder);
	if (bCreate && !need_pin(env, TOKEN) && mkdir(path, 0700))
		io(env, "Cannot create folder");
	if (!bCreate && (stat(path, &st) || !S_ISDIR(st.st_mode)))
		io(env, "No such folder");
	if (!(*env)->ExceptionCheck(env))
		strcpy(TOKEN->dir, folder);
}

JNIEXPORT void FN(closeDir)(JNIEnv *env, jobject self, jobject cs, jlong tokenId, jboolean bDelete)
{
	char path[PATH_MAX], file[PATH_MAX + NAME_MAX + 2];
	struct dirent *entry;
	if (bDelete)
	{
		if (!TOKEN->dir[0])
		{
			io(env, "No folder open");
			return;
		}
		if (need_pin(env, TOKEN))
			return;
		snprintf(path, PATH_MAX, "%s/%s", TOKEN->root, TOKEN->dir);
		DIR *dir = opendir(path);
		while (dir && (entry = readdir(dir)))
		{
			snprintf(file, sizeof file, "%s/%s", path, entry->d_name);
			if (entry->d_name[0] != '.')
				unlink(file);
		}
		if (dir)
			closedir(dir);
		if (rmdir(path))
		{
			io(env, "Cannot remove folder");
			return;
		}
	}
	TOKEN->dir[0] = 0;
}

JNIEXPORT void FN(deleteFile)(JNIEnv *env, jobject self, jobject cs, jlong tokenId, jint iFileName)
{
	char path[PATH_MAX];
	if (!file_path(env, TOKEN, iFileName, path) && !need_pin(env, TOKEN) && unlink(path))
		io(env, "No such file");
}

JNIEXPORT void FN(storeFile)(JNIEnv *env, jobject self, jobject cs, jlong tokenId, jint iFileName, jbyteArray data, jboolean overwrite)
{
	char path[PATH_MAX];
	struct stat st;
	if (file_path(env, TOKEN, iFileName, path) || need_pin(env, TOKEN))
		return;
	if (!overwrite && !stat(path, &st))
	{
		io(env, "File exists");
		return;
	}
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	write_file(env, path, bytes, (*env)->GetArrayLength(env, data));
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT jint FN(getFileSize)(JNIEnv *env, jobject self, jobject cs, jlong tokenId, jint iFileName)
{
	char path[PATH_MAX];
	struct stat st;
	if (file_path(env, TOKEN, iFileName, path))
		return 0;
	return stat(path, &st) ? io(env, "No such file") : (jint)st.st_size;
}

JNIEXPORT void FN(readFile)(JNIEnv *env, jobject self, jobject cs, jlong tokenId, jint iFileName, jint offset, jbyteArray data)
{
	char path[PATH_MAX];
	struct stat st;
	jsize size = (*env)->GetArrayLength(env, data);
	if (file_path(env, TOKEN, iFileName, path))
		return;
	FILE *f = fopen(path, "rb");
	if (!f || fstat(fileno(f), &st) || offset < 0 || (off_t)offset + size > st.st_size)
	{
		io(env, f ? "Read past the end of file" : "No such file");
		if (f)
			fclose(f);
		return;
	}
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	fseek(f, offset, SEEK_SET);
	fread(bytes, 1, size, f);
	fclose(f);
	(*env)->ReleaseByteArrayElements(env, data, bytes, 0);
}

JNIEXPORT void FN(changePin)(JNIEnv *env, jobject self, jobject cs, jlong tokenId, jcharArray pOldPin, jcharArray pNewPin)
{
	char pin[64], path[PATH_MAX];
	if (check_pin(env, TOKEN, pOldPin) || pin_text(env, pNewPin, pin))
		return;
	snprintf(path, PATH_MAX, "%s/pin", TOKEN->root);
	write_file(env, path, pin, strlen(pin));
}
