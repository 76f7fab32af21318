/*
 * Runs GL drawing for live-wallpaper engines. When an engine's surface is created, a GLThread
 * starts, makes an EGL14 context current on that surface, and loops calling the engine's Renderer,
 * swapping buffers after each frame it draws. Size changes reach the thread through synchronized
 * fields that it polls once per loop. Destroying the surface or the engine sets a volatile flag
 * and joins the thread, which then calls onSurfaceDestroy and tears EGL down. setRenderer must be
 * called before the surface is created, because the thread takes the renderer when it is
 * constructed.
 */
package com.belnezo.android;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Wallpaper service whose engines draw through a Renderer on a GL thread of their own, with an
 * EGL14 context on the engine's surface.
 */
public abstract class GLWallpaperService extends WallpaperService
{
	/**
	 * Called on the GL thread. gl and config are null: the renderer makes its own GL calls.
	 */
	public interface Renderer
	{
		void onSurfaceCreated( GL10 gl, EGLConfig config );
		void onSurfaceChanged( GL10 gl, int width, int height );
		
		/**
		 * Buffers are swapped only when this returns true.
		 */
		boolean onDrawFrame( GL10 gl );
		void onSurfaceDestroy();
	}
	
	public class GLEngine extends Engine
	{
		public void setRenderer( Renderer inRenderer )
		{
			m_Renderer = inRenderer;
		}
		
		/**
		 * Frames are always drawn one after another: GLSurfaceView.RENDERMODE_CONTINUOUSLY is the one mode asked for.
		 */
		public void setRenderMode( int inMode )
		{
		}
		
		@Override
		public void onSurfaceCreated( SurfaceHolder inHolder )
		{
			super.onSurfaceCreated( inHolder );
			
			m_Thread = new GLThread( inHolder, m_Renderer );
			m_Thread.start();
		}
		
		@Override
		public void onSurfaceChanged( SurfaceHolder inHolder, int inFormat, int inWidth, int inHeight )
		{
			super.onSurfaceChanged( inHolder, inFormat, inWidth, inHeight );
			
			// Only stores the size; the GL thread hands it to the renderer at the top of its next
			// loop.
			m_Thread.setSize( inWidth, inHeight );
		}
		
		/**
		 * The GL thread has ended when this returns.
		 */
		@Override
		public void onSurfaceDestroyed( SurfaceHolder inHolder )
		{
			// Stopping first lets the GL thread release its EGL surface while the holder's surface
			// still exists.
			stopThread();
			
			super.onSurfaceDestroyed( inHolder );
		}
		
		@Override
		public void onDestroy()
		{
			stopThread();
			
			super.onDestroy();
		}
		
		/**
		 * Null-safe, so an onDestroy that follows onSurfaceDestroyed does nothing more.
		 */
		private void stopThread()
		{
			if ( null != m_Thread )
			{
				m_Thread.finish();
				m_Thread = null;
			}
		}
		
		private Renderer m_Renderer = null;
		private GLThread m_Thread = null;
	}
	
	private static class GLThread extends Thread
	{
		public GLThread( SurfaceHolder inHolder, Renderer inRenderer )
		{
			m_Holder = inHolder;
			m_Renderer = inRenderer;
		}
		
		public synchronized void setSize( int inWidth, int inHeight )
		{
			m_Width = inWidth;
			m_Height = inHeight;
			m_SizeChanged = true;
		}
		
		public void finish()
		{
			// m_Done is volatile, so the loop sees it on its next check. If the caller is
			// interrupted while joining, the method returns without waiting and keeps the
			// interrupt status.
			m_Done = true;
			
			try
			{
				join();
			}
			catch ( InterruptedException e )
			{
				Thread.currentThread().interrupt();
			}
		}
		
		@Override
		public void run()
		{
			EGLDisplay display = EGL14.eglGetDisplay( EGL14.EGL_DEFAULT_DISPLAY );
			int[] values = new int[2];
			// values is reused: the EGL major and minor versions land in [0] and [1], and
			// eglChooseConfig later writes its config count into [0].
			EGL14.eglInitialize( display, values, 0, values, 1 );
			
			android.opengl.EGLConfig[] configs = new android.opengl.EGLConfig[1];
			// This one-entry list serves as an empty attribute list for the config, the context
			// and the surface, so EGL's defaults apply to each.
			int[] none = { EGL14.EGL_NONE };
			EGL14.eglChooseConfig( display, none, 0, configs, 0, 1, values, 0 );
			
			EGLContext context = EGL14.eglCreateContext( display, configs[0], EGL14.EGL_NO_CONTEXT, none, 0 );
			EGLSurface surface = EGL14.eglCreateWindowSurface( display, configs[0], m_Holder, none, 0 );
			EGL14.eglMakeCurrent( display, surface, surface, context );
			
			m_Renderer.onSurfaceCreated( null, null );
			
			while ( !m_Done )
			{
				boolean sized;
				
				// Locks on this, as setSize does, so width, height and the flag are read together;
				// setSize waits while onSurfaceChanged runs.
				synchronized ( this )
				{
					if ( m_SizeChanged )
					{
						m_SizeChanged = false;
						m_Renderer.onSurfaceChanged( null, m_Width, m_Height );
					}
					
					// m_Width stays 0 until the first setSize, so before then the loop only
					// sleeps.
					sized = 0 < m_Width;
				}
				
				// Frames are drawn once the surface's size is known.
				if ( sized && m_Renderer.onDrawFrame( null ) )
				{
					EGL14.eglSwapBuffers( display, surface );
				}
				else
				{
					// Nothing was drawn: wait about one frame rather than spin.
					try
					{
						Thread.sleep( 16 );
					}
					catch ( InterruptedException e )
					{
						// An interrupt ends the loop, and the teardown below still runs.
						break;
					}
				}
			}
			
			// The renderer is told first, while its context is still current; EGL is released
			// afterwards.
			m_Renderer.onSurfaceDestroy();
			
			EGL14.eglMakeCurrent( display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT );
			EGL14.eglDestroySurface( display, surface );
			EGL14.eglDestroyContext( display, context );
			EGL14.eglTerminate( display );
		}
		
		private final SurfaceHolder m_Holder;
		private final Renderer m_Renderer;
		private volatile boolean m_Done = false;
		/**
		 * Guarded by this, together with m_Width and m_Height.
		 */
		private boolean m_SizeChanged = false;
		private int m_Width = 0;
		private int m_Height = 0;
	}
}
