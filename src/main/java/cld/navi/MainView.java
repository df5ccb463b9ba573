/*
 * Shows frames produced by native code on a surface. Pixels arrive either in a direct 16-bit
 * buffer or in an int array, are copied into an RGB_565 bitmap, and are posted to the holder's
 * canvas, scaled to the view when screen fitting is on. The class also sets up an offscreen EGL
 * pbuffer context sized to the screen. createViewPixel, updateScreen and initGL all use the width,
 * height or bitmap set by changeScreenOrientation, so that call is expected to come first.
 * surfaceChanged triggers the registered thread-creation callback.
 */
package cld.navi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class MainView extends SurfaceView implements SurfaceHolder.Callback {

	protected SurfaceHolder mHolder;
	protected EGL10 mEGL;
	protected EGLDisplay mEGLDisplay;
	protected EGLSurface mEGLSurface, mEGLPbufSurface;
	protected EGLContext mEGLContext;
	protected EGLConfig mEGLConfig;
	public GL10 gl;
	public Bitmap mDrawBitmap = null;
	private PaintFlagsDrawFilter mPaintFilter = null;
	private int mScrWidth = 0;
	private int mScrHeight = 0;
	private int mDrawStride = 0;
	private Matrix matrix = null;
	/**
	 * These are static view-to-frame scale factors, recomputed by setScale; a value of 1 means no
	 * scaling.
	 */
	public static float msx = 1;
	public static float msy = 1;
	/**
	 * onPause clears this flag, so doDraw skips drawing while the view is paused.
	 */
	protected boolean surfaceOnForeGround = true;
	/**
	 * This is a direct buffer of 2 bytes per pixel; mPixels is used as the source only when this
	 * is null.
	 */
	private ByteBuffer mPixelsBuffer = null;
	private int[] mPixels = null;
	

	
	private CreateThreadCallback mCreateMainViewThread;
	
	/**
	 * Lets the owner start its render thread once the surface has a size, invoked from
	 * surfaceChanged.
	 */
	public interface CreateThreadCallback
	{
		void createMainViewThread();
	}
	

	public MainView(Context context, AttributeSet attr)	
	{
		super(context, attr);
		
		this.setFocusable(true);
		
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);

		surfaceOnForeGround = true;

	}
	
	/**
	 * The pixel store is allocated only when the native graphics library opens with a nonzero
	 * result. It is sized from the current screen, so 800x480 gives 768000 bytes, matching the
	 * RGB_565 bitmap.
	 */
	public void createViewPixel()
	{
		if (0 != openJniGraphicsLib())
		{
			mPixelsBuffer = ByteBuffer.allocateDirect(mScrWidth * mScrHeight * 2);
			if (mPixelsBuffer == null)
			{
				mPixels = new int[mScrWidth * mScrHeight];
			}
		}
	}

	public int getScreenWidth() {
		return mScrWidth;
	}

	public int getScreenHeight() {
		return mScrHeight;
	}
	/**
	 * Resets the size and stride and replaces the bitmap. The stores made by createViewPixel are
	 * not resized here.
	 */
	public void changeScreenOrientation(int width, int height) 
	{
		mScrWidth = width;
		mScrHeight = height;
		mDrawStride = mScrWidth;

		mDrawBitmap = Bitmap.createBitmap(mScrWidth, mScrHeight,
				Bitmap.Config.RGB_565);
	}
	
	public int setPixels(int[] pixels)
	{
		// The stride equals the width, so the source rows are contiguous with no padding.
		mDrawBitmap.setPixels(pixels, 0, mDrawStride, 0, 0, mScrWidth, mScrHeight);
		return 0;
	}
	
	
	public int copyFromBuffer(Buffer buffer)
	{
		mDrawBitmap.copyPixelsFromBuffer(buffer);
		// copyPixelsFromBuffer advances the buffer position, and rewinding lets the next frame
		// read from the start again.
		buffer.position(0);
		return 0;
	}
	
	/**
	 * Draws from whichever store createViewPixel made, checking the buffer first, and returns 0.
	 * It returns -1 without drawing when neither store exists.
	 */
	public int updateScreen()
	{
		int result = 0;
		
    	if (mPixelsBuffer != null)
    	{
    		copyFromBuffer(mPixelsBuffer);
    		doDraw();
    	}
    	else if (mPixels != null)
    	{
    		setPixels(mPixels);
    		doDraw();
    	}
    	else
    	{
    		result = -1;
    	}
	
		return result;
	}

	public native int InitFieldAndMethod();

	public native int openJniGraphicsLib();
	
	/**
	 * Maps the frame to the view, always dividing the view's longer side by the frame width. A
	 * 1280x720 view with an 800x480 frame gives msx 1.6 and msy 1.5.
	 */
	public void setScale() {
		int x = getWidth();
		int y = getHeight();
		// make x the longer side
		if (x < y)
		{
			// Swaps x and y without a temporary copy: with x=480 and y=800, temp=1280, then y=480
			// and x=800.
			int temp;
			temp = x + y;
			y = temp - y;
			x = temp - y;
		}
		msx = (float) x / (float) mScrWidth;
		msy = (float) y / (float) mScrHeight;
	}
	/**
	 * Drops the pixel stores so that updateScreen returns -1 afterwards. In fitting mode the
	 * matrix is also cleared, and doDraw rebuilds it with a fresh scale.
	 */
	void freeReference()
	{
		mPixelsBuffer = null;
		mPixels = null;
		if (MainActivity.getIsScreenFittable())
		{
			matrix = null;
		}
	}
	public void setCreateMainViewThreadCallback(CreateThreadCallback createMainViewThread)
	{
		mCreateMainViewThread = createMainViewThread;
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		canvas.drawBitmap(mDrawBitmap, 0, 0, null);
	}

	public void onResume()
	{
		surfaceOnForeGround = true;
	}

	public void onPause()
	{
		surfaceOnForeGround = false;
	}

	/**
	 * Draws only in the foreground and once a bitmap exists. lockCanvas can return null, and in
	 * that case the frame is dropped.
	 */
	public void doDraw() 
	{
		if (surfaceOnForeGround && mDrawBitmap != null) {
			Canvas c = mHolder.lockCanvas();
			if (c != null) {
				if (MainActivity.getIsScreenFittable())
				{
					// The matrix is built lazily once, and later size changes rescale it in
					// onSizeChanged. The draw filter turns on bitmap filtering so the scaled image
					// is smoothed.
					if (matrix == null) {
						matrix = new Matrix();
						setScale();
						matrix.setScale(msx, msy);
					}
					if (mPaintFilter == null) {
						mPaintFilter = new PaintFlagsDrawFilter(0,
								Paint.FILTER_BITMAP_FLAG);
					}

					c.setDrawFilter(mPaintFilter);
					c.drawBitmap(mDrawBitmap, matrix, null);
				} 
				else
				{
					c.drawBitmap(mDrawBitmap, 0, 0, null);
				}
				mHolder.unlockCanvasAndPost(c);
			}
		}
	}

	/**
	 * Creates an EGL context with an offscreen pbuffer of screen size and makes it current on the
	 * calling thread. Throws RuntimeException if getting the display, initializing, creating the
	 * pbuffer or making it current fails.
	 */
	public GL10 initGL() 
	{

		mEGL = (EGL10) EGLContext.getEGL();

		mEGLDisplay = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		if (mEGLDisplay == EGL10.EGL_NO_DISPLAY) {
			throw new RuntimeException("eglGetDisplay failed");
		}

		int ver[] = new int[2];
		if (!mEGL.eglInitialize(mEGLDisplay, ver)) {
			throw new RuntimeException("eglInitialize failed");
		}

		int configsCount[] = new int[1];
		EGLConfig configs[] = new EGLConfig[1];
		// Requests a 5-6-5 colour format with a 16-bit depth buffer, matching the RGB_565 bitmap;
		// only the first matching config is kept.
		int configSpec[] = new int[] {
				EGL10.EGL_RED_SIZE, 5,
				EGL10.EGL_GREEN_SIZE, 6,
				EGL10.EGL_BLUE_SIZE, 5,
				EGL10.EGL_DEPTH_SIZE, 16,
				EGL10.EGL_NONE };

		mEGL.eglChooseConfig(mEGLDisplay, configSpec, configs, 1,
				configsCount);
		mEGLConfig = configs[0];

		mEGLContext = mEGL.eglCreateContext(mEGLDisplay, mEGLConfig,
				EGL10.EGL_NO_CONTEXT, null);

		int vECAttr[]={EGL10.EGL_WIDTH,mScrWidth,EGL10.EGL_HEIGHT,mScrHeight,EGL10.EGL_NONE,EGL10.EGL_NONE};		
		
		mEGLPbufSurface = mEGL.eglCreatePbufferSurface(mEGLDisplay, mEGLConfig,vECAttr);		

		if (mEGLPbufSurface == null || mEGLPbufSurface == EGL10.EGL_NO_SURFACE) 
		{
			int error = mEGL.eglGetError();
			throw new RuntimeException("eglCreatePbufferSurface failed " + error);
		}
		
		if (!mEGL.eglMakeCurrent(mEGLDisplay, mEGLPbufSurface, mEGLPbufSurface, mEGLContext))
		{
			throw new RuntimeException("eglMakeCurrent failed " + mEGL.eglGetError());
		}

		return (GL10) mEGLContext.getGL();
	}

	/**
	 * Releases resources in the reverse order of initGL: it unbinds and destroys the pbuffer, then
	 * the context, then terminates the display. Each step is skipped when its handle is already
	 * null, so a repeated call does nothing more.
	 */
	public void deinitGL() 
	{
		if (mEGLPbufSurface != null) {
            mEGL.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            mEGL.eglDestroySurface(mEGLDisplay, mEGLPbufSurface);
            mEGLPbufSurface = null;
        }
		

		if (mEGLContext != null) {
			mEGL.eglDestroyContext(mEGLDisplay, mEGLContext);

			mEGLContext = null;
		}

		
		if (mEGLDisplay != null) 
		{
			mEGL.eglTerminate(mEGLDisplay);
			mEGLDisplay = null;
		}
		
	}

	/**
	 * Maps an EGL error code to its constant name. Unknown codes are returned as hex, so 255 gives
	 * "0xff".
	 */
	public static String getErrorString(int error) 
	{
		String result;
		switch (error) {
			case EGL10.EGL_SUCCESS:
				result = "EGL_SUCCESS";
				break;
			case EGL10.EGL_NOT_INITIALIZED:
				result = "EGL_NOT_INITIALIZED";
				break;
			case EGL10.EGL_BAD_ACCESS:
				result = "EGL_BAD_ACCESS";
				break;
			case EGL10.EGL_BAD_ALLOC:
				result = "EGL_BAD_ALLOC";
				break;
			case EGL10.EGL_BAD_ATTRIBUTE:
				result = "EGL_BAD_ATTRIBUTE";
				break;
			case EGL10.EGL_BAD_CONFIG:
				result = "EGL_BAD_CONFIG";
				break;
			case EGL10.EGL_BAD_CONTEXT:
				result = "EGL_BAD_CONTEXT";
				break;
			case EGL10.EGL_BAD_CURRENT_SURFACE:
				result = "EGL_BAD_CURRENT_SURFACE";
				break;
			case EGL10.EGL_BAD_DISPLAY:
				result = "EGL_BAD_DISPLAY";
				break;
			case EGL10.EGL_BAD_MATCH:
				result = "EGL_BAD_MATCH";
				break;
			case EGL10.EGL_BAD_NATIVE_PIXMAP:
				result = "EGL_BAD_NATIVE_PIXMAP";
				break;
			case EGL10.EGL_BAD_NATIVE_WINDOW:
				result = "EGL_BAD_NATIVE_WINDOW";
				break;
			case EGL10.EGL_BAD_PARAMETER:
				result = "EGL_BAD_PARAMETER";
				break;
			case EGL10.EGL_BAD_SURFACE:
				result = "EGL_BAD_SURFACE";
				break;
			default:
				result = getHex(error);
		}
		return result;
	}

	private static String getHex(int value) 
	{
		return "0x" + Integer.toHexString(value);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) 
	{
		// This runs on every format or size change, so the callback can fire more than once for
		// the same surface.
		if (mCreateMainViewThread != null)
    	{
    		mCreateMainViewThread.createMainViewThread();
    	}
	}

	private native void doUpdate();

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Acts only once doDraw has built the matrix. It rescales the matrix to the new size and
		// posts the native doUpdate through MainActivity.mHandler so the next frame uses the new
		// scale.
		if (matrix != null) {
			matrix.reset();
			setScale();
			matrix.setScale(msx, msy);
			if (MainActivity.mHandler != null) {
				MainActivity.mHandler.post(new Runnable() {

					@Override
					public void run() {
						doUpdate();
					}

				});
			}
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
