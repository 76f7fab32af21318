/*
 * Stand-in for the native renderer libFlurryNative, which is not part of this project's sources.
 * It draws nothing: it hands out engine ids above 0, keeps each engine's settings, last time and
 * frame count, and prints one line for each event that it is given.
 */
#include <jni.h>
#include <stdio.h>

#define MAX_ENGINES 16

typedef struct
{
	int m_InUse;
	int m_StreamCount;
	int m_ColorMode;
	float m_Velocity;
	int m_SeraphDistance;
	float m_Time;
	long m_Frames;
} Engine;

static Engine s_Engines[MAX_ENGINES];

/* Ids are the slot number plus one; an id outside the table finds no engine. */
static Engine* FindEngine( jlong inEngineID )
{
	return ( 0 < inEngineID && MAX_ENGINES >= inEngineID && s_Engines[inEngineID - 1].m_InUse ) ? &s_Engines[inEngineID - 1] : NULL;
}

static void Report( jlong inEngineID, const char* inEvent )
{
	printf( "FlurryNative: engine %ld %s\n", (long)inEngineID, inEvent );
	fflush( stdout );
}

/* Returns 0 when every slot is taken. */
JNIEXPORT jlong JNICALL Java_com_belnezo_flurry_FlurryNativeInterface_CreateEngine( JNIEnv* env, jclass cls )
{
	for ( int i = 0; i < MAX_ENGINES; ++i )
	{
		if ( !s_Engines[i].m_InUse )
		{
			s_Engines[i] = (Engine){ .m_InUse = 1 };
			Report( i + 1, "created" );
			return i + 1;
		}
	}

	return 0;
}

JNIEXPORT void JNICALL Java_com_belnezo_flurry_FlurryNativeInterface_DestroyEngine( JNIEnv* env, jclass cls, jlong inEngineID )
{
	Engine* engine = FindEngine( inEngineID );

	if ( engine )
	{
		engine->m_InUse = 0;
		Report( inEngineID, "destroyed" );
	}
}

JNIEXPORT jint JNICALL Java_com_belnezo_flurry_FlurryNativeInterface_InitializeEngine( JNIEnv* env, jclass cls, jlong inEngineID, jobject inPrefs, jfloat inStartTime )
{
	Engine* engine = FindEngine( inEngineID );

	if ( !engine )
	{
		return 0;
	}

	jclass prefsClass = (*env)->GetObjectClass( env, inPrefs );
	engine->m_StreamCount = (*env)->GetIntField( env, inPrefs, (*env)->GetFieldID( env, prefsClass, "StreamCount", "I" ) );
	engine->m_ColorMode = (*env)->GetIntField( env, inPrefs, (*env)->GetFieldID( env, prefsClass, "ColorMode", "I" ) );
	engine->m_Velocity = (*env)->GetFloatField( env, inPrefs, (*env)->GetFieldID( env, prefsClass, "Velocity", "F" ) );
	engine->m_SeraphDistance = (*env)->GetIntField( env, inPrefs, (*env)->GetFieldID( env, prefsClass, "SeraphDistance", "I" ) );
	engine->m_Time = inStartTime;

	printf( "FlurryNative: engine %ld initialised: %d streams, colour mode %d, speed %.1f, distance %d\n", (long)inEngineID, engine->m_StreamCount, engine->m_ColorMode, engine->m_Velocity, engine->m_SeraphDistance );
	fflush( stdout );
	return 1;
}

JNIEXPORT void JNICALL Java_com_belnezo_flurry_FlurryNativeInterface_StartUpdate( JNIEnv* env, jclass cls, jlong inEngineID )
{
}

JNIEXPORT void JNICALL Java_com_belnezo_flurry_FlurryNativeInterface_Update( JNIEnv* env, jclass cls, jlong inEngineID, jfloat inCurrentTime )
{
	Engine* engine = FindEngine( inEngineID );

	if ( engine )
	{
		engine->m_Time = inCurrentTime;
	}
}

JNIEXPORT void JNICALL Java_com_belnezo_flurry_FlurryNativeInterface_FinishUpdate( JNIEnv* env, jclass cls, jlong inEngineID )
{
}

JNIEXPORT void JNICALL Java_com_belnezo_flurry_FlurryNativeInterface_Render( JNIEnv* env, jclass cls, jlong inEngineID )
{
	Engine* engine = FindEngine( inEngineID );

	if ( engine )
	{
		++engine->m_Frames;
	}
}

JNIEXPORT void JNICALL Java_com_belnezo_flurry_FlurryNativeInterface_OnSurfaceCreated( JNIEnv* env, jclass cls, jlong inEngineID )
{
	Report( inEngineID, "surface created" );
}

JNIEXPORT void JNICALL Java_com_belnezo_flurry_FlurryNativeInterface_OnSurfaceChanged( JNIEnv* env, jclass cls, jlong inEngineID, jint inWidth, jint inHeight )
{
	printf( "FlurryNative: engine %ld surface changed to %dx%d\n", (long)inEngineID, inWidth, inHeight );
	fflush( stdout );
}

JNIEXPORT void JNICALL Java_com_belnezo_flurry_FlurryNativeInterface_OnSurfaceDestroyed( JNIEnv* env, jclass cls, jlong inEngineID )
{
	Engine* engine = FindEngine( inEngineID );

	if ( engine )
	{
		printf( "FlurryNative: engine %ld surface destroyed after %ld frames, at %.2f s\n", (long)inEngineID, engine->m_Frames, engine->m_Time );
		fflush( stdout );
	}
}
