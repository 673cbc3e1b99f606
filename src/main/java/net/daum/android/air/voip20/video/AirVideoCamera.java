/*
 * Probes a device for a front-facing camera and opens it, keeping its state in a single static
 * instance that every public static method reads through bInitialized. On the first front-camera
 * open, openFrontFacingCamera tries six strategies in a fixed order: the API level 9 camera list,
 * vendor camera classes, a dual-camera switch method, then Samsung, LG and SKY specific
 * parameters. It caches the index of the first strategy that works so later opens call only that
 * strategy. initialize must run first, because until then every accessor returns null, false or 0.
 * The nested classes resolve optional camera APIs by reflection once each and record whether each
 * lookup succeeded.
 */
package net.daum.android.air.voip20.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;

import java.lang.reflect.Method;

import net.daum.android.air.business.AirDeviceManager;

@SuppressLint("NewApi")
public class AirVideoCamera {

	private static final boolean TR_LOG = false;
	private static final String FILTER = "TEST";
	private static final String TAG = AirVideoCamera.class.getSimpleName();
	
	/**
	 * Guards every static method, because instance stays null until initialize runs and becomes
	 * null again after unInitialize.
	 */
	private static boolean bInitialized = false;
	private static AirVideoCamera instance = null;
	
	/**
	 * Set by initCamera only, from whether its test open threw.
	 */
	private boolean m_bCameraEnable = false;
	/**
	 * Written only by the API level 9 strategy, so it keeps the int default of 0 when any other
	 * strategy succeeds.
	 */
	private int m_indexFFC;
	/**
	 * Cleared at the start of each openFrontFacingCamera call and set only by the strategy that
	 * succeeds, so it describes the most recent open.
	 */
	private boolean enableFFC = false;
	
	/**
	 * NOT_SET makes the next front-camera open try every strategy, and NULL records that none
	 * worked. Values 1 to 6 name strategies 01 to 06 in their order of trial.
	 */
	private final static int FFC_METHOD_INDEX_NOT_SET = -1;
	private final static int FFC_METHOD_INDEX_NULL = 0;
	private final static int FFC_METHOD_INDEX_API_9 = 1;
	private final static int FFC_METHOD_INDEX_MAPPER = 2;
	private final static int FFC_METHOD_INDEX_SWITCH = 3;
	private final static int FFC_METHOD_INDEX_SAMSUNG = 4;
	private final static int FFC_METHOD_INDEX_LG = 5;
	private final static int FFC_METHOD_INDEX_SKY = 6;
	
	/**
	 * Lives on the instance, so unInitialize followed by initialize clears the cache and the next
	 * open probes again.
	 */
	private int m_MethodIndexFFC = FFC_METHOD_INDEX_NOT_SET;

	/**
	 * A second call keeps the existing instance together with its cached strategy.
	 */
	public static void initialize(Context context) {
		if (bInitialized == false) {
			instance = new AirVideoCamera();
			bInitialized = true;
		}

	}

	public static void unInitialize() {
		if (bInitialized == true) {
			instance = null;
			bInitialized = false;
		}

	}

	/**
	 * Opens and immediately releases a front camera (or its fallback), so this call also fills the
	 * strategy cache. The flag tracks only whether an exception was thrown, so a null return still
	 * leaves it true.
	 */
	public static void initCamera() {
		if (bInitialized == true) {
			Camera camera = null;
			try {
				camera = openFrontFacingCamera();
				instance.m_bCameraEnable = true;
			} catch (Exception e) {
				instance.m_bCameraEnable = false;
			} finally {
				if (camera != null) {
					camera.release();
				}
			}
		}
	}

	public static boolean isEnableCameraService() {
		if (bInitialized == false)
			return false;

		return instance.m_bCameraEnable;
	}

	/**
	 * Only clears the flag, and a later initCamera can set it again.
	 */
	public static void setCameraServiceDisable() {
		if (bInitialized == true) {
			instance.m_bCameraEnable = false;
		}
	}

	public static boolean isEnableFFC() {
		if (bInitialized == false)
			return false;

		return instance.enableFFC;
	}

	public static int getIndexFFC() {
		if (bInitialized == false)
			return 0;

		return instance.m_indexFFC;
	}

	public static boolean isEnableAPI9() {
		return APILevel9.isAvailable();
	}

	/**
	 * Under the SKY strategy the rear camera is opened by explicit id 0; every other case,
	 * including before any front open, uses Camera.open(). Exceptions from Camera.open pass to the
	 * caller.
	 */
	public static Camera openRearCamera() throws Exception {
		if (bInitialized == false)
			return null;

		Camera camera = null;

		switch (instance.m_MethodIndexFFC) {
		case FFC_METHOD_INDEX_SKY:
			camera = Camera.open(0);
			break;

		default:
			camera = Camera.open();
			break;
		}

		return camera;
	}

	/**
	 * After the first call, only the cached strategy runs; if it fails later the result is null
	 * with enableFFC false, and there is no fallback. Every strategy returns null when it fails,
	 * so overwriting camera along the chain drops no open camera. Strategy 01 and the final
	 * Camera.open() do not catch exceptions, so a throw from either one ends the call.
	 */
	public static Camera openFrontFacingCamera() throws Exception {
		if (bInitialized == false)
			return null;
		
		Camera camera = null;
		instance.enableFFC = false;

		if (instance.m_MethodIndexFFC == FFC_METHOD_INDEX_NOT_SET) {
			camera = instance.openFrontFacingCameraMethod_01();
			
			if (instance.enableFFC == false) {
				camera = instance.openFrontFacingCameraMethod_02();
				
				if (instance.enableFFC == false) {
					camera = instance.openFrontFacingCameraMethod_03();
					
					if (instance.enableFFC == false) {
						camera = instance.openFrontFacingCameraMethod_04();
						
						if (instance.enableFFC == false) {
							camera = instance.openFrontFacingCameraMethod_05();
							
							if (instance.enableFFC == false) {
								camera = instance.openFrontFacingCameraMethod_06();							
								
								if (instance.enableFFC == false) {
									// The fallback opens the default camera and caches NULL, so
									// later calls reach Camera.open() through the default branch
									// without probing again.
									camera = Camera.open();
									instance.enableFFC = false;
									instance.m_MethodIndexFFC = FFC_METHOD_INDEX_NULL;
								}								
							}							
						}						
					}					
				}				
			}			
		} else {
			switch (instance.m_MethodIndexFFC) {
			case FFC_METHOD_INDEX_API_9:
				camera = instance.openFrontFacingCameraMethod_01();
				break;
			case FFC_METHOD_INDEX_MAPPER:
				camera = instance.openFrontFacingCameraMethod_02();
				break;
			case FFC_METHOD_INDEX_SWITCH:
				camera = instance.openFrontFacingCameraMethod_03();
				break;
			case FFC_METHOD_INDEX_SAMSUNG:
				camera = instance.openFrontFacingCameraMethod_04();
				break;
			case FFC_METHOD_INDEX_LG:
				camera = instance.openFrontFacingCameraMethod_05();
				break;
			case FFC_METHOD_INDEX_SKY:
				camera = instance.openFrontFacingCameraMethod_06();
				break;
			default:
				camera = Camera.open();
				break;
			}
		}

		return camera;
	}
	
	/**
	 * Returns the first camera whose CameraInfo reports front facing and records its id, for
	 * example id 1 on a device with cameras 0 (back) and 1 (front). Unlike the other strategies it
	 * leaves the preview size unchanged, and Camera.open(i) is not guarded.
	 */
	private Camera openFrontFacingCameraMethod_01() {		
		Camera camera = null;
		
		if(APILevel9.isAvailable())
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) 
			{
				Camera.getCameraInfo(i, info);				
				if ( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) 
				{
					camera = Camera.open(i);
					m_indexFFC = i;
					enableFFC = true;
					m_MethodIndexFFC = FFC_METHOD_INDEX_API_9;
					
					return camera;
				}				
			}			
			enableFFC = false;
		} else 
		{
			enableFFC = false;
		}
		
		return camera;
	}
	
	/**
	 * Uses the vendor camera class that FrontFacingCameraMapper found; the preview size is set
	 * here, and if that throws the camera is released and null returned.
	 */
	private Camera openFrontFacingCameraMethod_02() {		
		Camera camera = null;
		
		camera = FrontFacingCameraMapper.getPreferredCamera();
		
		if (camera != null) {
			try {
				// For this model the preview width and height are passed in swapped order.
				if(AirDeviceManager.getInstance().getDeviceID() == AirDeviceManager.DEVICE.SK_TELESYS_REACTION_SKT)
				{
					Camera.Parameters parameters = camera.getParameters();
					parameters = camera.getParameters();
					parameters.setPreviewSize(AirVideoPreview.getPreviewHeight(), AirVideoPreview.getPreviewWidth());
					camera.setParameters(parameters);
				} else
				{
					Camera.Parameters parameters = camera.getParameters();
					parameters = camera.getParameters();
					parameters.setPreviewSize(AirVideoPreview.getPreviewWidth(), AirVideoPreview.getPreviewHeight());
					camera.setParameters(parameters);
				}				
				
				enableFFC = true;
				m_MethodIndexFFC = FFC_METHOD_INDEX_MAPPER;
			} catch (Exception e) {
				camera.release();
				camera = null;
				enableFFC = false;
			}
		} else {
			enableFFC = false;
		}
		
		return camera;
	}
	
	/**
	 * Runs only when Camera has a DualCameraSwitch(int) method. The default camera is opened and
	 * then switched by invoking that method on it with argument 1.
	 */
	private Camera openFrontFacingCameraMethod_03() {		
		Camera camera = null;
		
		if (FrontFacingCameraSwitcher.getSwitcher() != null) {			
			try {
				camera = Camera.open();
				FrontFacingCameraSwitcher.getSwitcher().invoke(camera, 1);
				
				Camera.Parameters parameters = camera.getParameters();
				parameters = camera.getParameters();
				parameters.setPreviewSize(AirVideoPreview.getPreviewWidth(), AirVideoPreview.getPreviewHeight());
				camera.setParameters(parameters);
				
				enableFFC = true;
				m_MethodIndexFFC = FFC_METHOD_INDEX_SWITCH;
			} catch (Exception e) {
				if (camera != null) {
					camera.release();
				}
				camera = null;
				enableFFC = false;
			}			
		} else {
			enableFFC = false;
		}
		
		return camera;
	}
	
	/**
	 * Applies only to Samsung devices. The listed model opens camera id 1; any other model opens
	 * the default camera and selects id 2 through a parameter.
	 */
	private Camera openFrontFacingCameraMethod_04() {		
		Camera camera = null;
		
		if(AirDeviceManager.getInstance().getManufacturerID() == AirDeviceManager.MANUFACTURER.SAMSUNG )
		{
			switch(AirDeviceManager.getInstance().getDeviceID()) 
			{
			case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_NEO_LGT:
				try {
					camera = Camera.open(1);
					
					Camera.Parameters parameters = camera.getParameters();
					parameters = camera.getParameters();
					parameters.setPreviewSize(AirVideoPreview.getPreviewWidth(), AirVideoPreview.getPreviewHeight());
					camera.setParameters(parameters);
					
					enableFFC = true;
					m_MethodIndexFFC = FFC_METHOD_INDEX_SAMSUNG;
				} catch (Exception e) {
					if (camera != null) {
						camera.release();
					}
					camera = null;
					enableFFC = false;
				}
				break;
			default:
				try {
					camera = Camera.open();
					Camera.Parameters params = camera.getParameters();					
					params.set("camera-id", 2);
					camera.setParameters(params);
					
					// Parameters are read again after the camera-id change, so the preview size is
					// applied on top of the updated parameter set.
					params = camera.getParameters();
					
					params.setPreviewSize(AirVideoPreview.getPreviewWidth(), AirVideoPreview.getPreviewHeight());
					camera.setParameters(params);
					
					enableFFC = true;
					m_MethodIndexFFC = FFC_METHOD_INDEX_SAMSUNG;				
				} catch (Exception e) {
					if (camera != null) {
						camera.release();
					}
					camera = null;
					enableFFC = false;
				}
				break;
			}
		}
		else
		{
			enableFFC = false;
		}
		
		return camera;
	}
	
	private Camera openFrontFacingCameraMethod_05() {		
		Camera camera = null;
		
		// Applies only to LG devices; the listed models fail at once without opening a camera.
		if(AirDeviceManager.getInstance().getManufacturerID() == AirDeviceManager.MANUFACTURER.LG)
		{
			
			switch(AirDeviceManager.getInstance().getDeviceID())
			{
			case AirDeviceManager.DEVICE.LG_ANDRO_ONE_KT:
			case AirDeviceManager.DEVICE.LG_OPTIMUS_MACH_LGT:
			case AirDeviceManager.DEVICE.LG_OPTIMUS_ONE_KT:
			case AirDeviceManager.DEVICE.LG_OPTIMUS_ONE_LGT:
			case AirDeviceManager.DEVICE.LG_OPTIMUS_ONE_SKT:
			case AirDeviceManager.DEVICE.LG_OPTIMUS_Q_LGT:
			case AirDeviceManager.DEVICE.LG_OPTIMUS_Z_SKT:
			case AirDeviceManager.DEVICE.LG_OPTIMUS_Z_KT:
				enableFFC = false;
				break;
			default:
				
				try
				{
					// The front sensor is selected through a vendor-specific parameter.
					camera = Camera.open();					
					switch(AirDeviceManager.getInstance().getDeviceID())
					{
					// These two models select the input with "video-input" and take the preview
					// size with width and height swapped. Other models use "camera-sensor" with
					// the normal order.
					case AirDeviceManager.DEVICE.LG_OPTIMUS_BIG_LGT:
					case AirDeviceManager.DEVICE.LG_OPTIMUS_BLACK_KT:
						{
							Camera.Parameters parameters = camera.getParameters();
							parameters.set("video-input", 1);
							camera.setParameters(parameters);
							parameters = camera.getParameters();
							
							parameters.setPreviewSize(AirVideoPreview.getPreviewHeight(), AirVideoPreview.getPreviewWidth());			
							camera.setParameters(parameters);
						}
						break;
					default:
						{
							Camera.Parameters parameters = camera.getParameters();
							parameters.set("camera-sensor", 1);
							camera.setParameters(parameters);
							parameters = camera.getParameters();
							
							parameters.setPreviewSize(AirVideoPreview.getPreviewWidth(), AirVideoPreview.getPreviewHeight());
							camera.setParameters(parameters);
						}
						break;
					}
					
					enableFFC = true;
					m_MethodIndexFFC = FFC_METHOD_INDEX_LG;					
				}
				catch(Exception e)
				{
					if (camera != null) {
						camera.release();
					}
					camera = null;
					enableFFC = false;
				}							

				break;				
			}
		} else 
		{
			enableFFC = false;
		}		
		
		return camera;
	}
	
	private Camera openFrontFacingCameraMethod_06() {		
		Camera camera = null;
		
		// Applies only to SKY devices that have Camera.open(int).
		if(AirDeviceManager.getInstance().getManufacturerID() == AirDeviceManager.MANUFACTURER.SKY)
		{			
			if( API_SKY.isAvailable() )	
			{
				try
				{					
					switch( AirDeviceManager.getInstance().getDeviceID() )
					{
					// The labelled SKY models and the bare numeric id listed with them return null
					// without opening a camera.
					case AirDeviceManager.DEVICE.SKY_IZAR_KT:
					case AirDeviceManager.DEVICE.SKY_SIRIUS_SKT:
					case 0x6007:
						enableFFC = false;
						return camera;
					// This group opens camera id 1 and the next case opens id 2, both with swapped
					// preview dimensions; the default case opens id 1 with the normal order.
					case AirDeviceManager.DEVICE.SKY_MIRACH_LGT:
					case 0x600f:
					case 0x6010:
						camera = Camera.open(1);
						{
							Camera.Parameters parameters = camera.getParameters();
							parameters.setPreviewSize(AirVideoPreview.getPreviewHeight(), AirVideoPreview.getPreviewWidth());			
							camera.setParameters(parameters);
						}
						break;										
					case AirDeviceManager.DEVICE.SKY_MIRACH_SKT:
						camera = Camera.open(2);
						{
							Camera.Parameters parameters = camera.getParameters();
							parameters.setPreviewSize(AirVideoPreview.getPreviewHeight(), AirVideoPreview.getPreviewWidth());			
							camera.setParameters(parameters);
						}
						break;											
					default:
						camera = Camera.open(1);
						{
							Camera.Parameters parameters = camera.getParameters();
							parameters.setPreviewSize(AirVideoPreview.getPreviewWidth(), AirVideoPreview.getPreviewHeight());			
							camera.setParameters(parameters);
						}
						break;
					}						
					
					enableFFC = true;
					m_MethodIndexFFC = FFC_METHOD_INDEX_SKY;
				}
				catch(Exception e)
				{
					if (camera != null) {
						camera.release();
					}
					camera = null;
					enableFFC = false;
				}	
			} else 
			{
				enableFFC = false;
			}			
		} else 
		{
			enableFFC = false;
		}		

		return camera;
	}

	/**
	 * Each APILevel class below looks up its methods once, when the class is first used, and sets
	 * isOK only if every lookup succeeds.
	 */
	static class APILevel5 {
		static Method getSupportedPreviewSizesMethod = null;
		static boolean isOK = false;
		static {
			try {
				getSupportedPreviewSizesMethod = Camera.Parameters.class
						.getDeclaredMethod("getSupportedPreviewSizes");
				isOK = true;
			} catch (Exception e) {
			}
		}
		static boolean isAvailable() {
			return isOK;
		}
	}

	static class APILevel7 {
		static Method addCallbackBufferMethod = null;
		static Method setPreviewCallbackWithBufferMethod = null;
		static boolean isOK = false;

		static {
			try {
				addCallbackBufferMethod = Camera.class.getMethod(
						"addCallbackBuffer", byte[].class);
				setPreviewCallbackWithBufferMethod = Camera.class.getMethod(
						"setPreviewCallbackWithBuffer",
						Camera.PreviewCallback.class);
				isOK = true;
			} catch (Exception e) {
			}
		}

		static boolean isAvailable() {
			return isOK;
		}
	} 

	static class APILevel8 {
		static Method setDisplayOrientationMethod = null;
		static boolean isOK = false;

		static {
			try {
				setDisplayOrientationMethod = Camera.class.getMethod(
						"setDisplayOrientation", int.class);
				isOK = true;
			} catch (Exception e) {
			}
		}

		static boolean isAvailable() {
			return isOK;
		}
	}

	/**
	 * Backs isEnableAPI9 and gates strategy 01.
	 */
	static class APILevel9 {
		static Method getNumberOfCamerasMethod = null;
		static Method getCameraInfoMethod = null;
		static Method openMethod = null;
		static boolean isOK = false;

		static {
			try {
				getNumberOfCamerasMethod = Camera.class
						.getMethod("getNumberOfCameras");
				getCameraInfoMethod = Camera.class.getMethod("getCameraInfo",
						int.class, Camera.CameraInfo.class);
				openMethod = Camera.class.getMethod("open", int.class);
				isOK = true;
			} catch (Exception e) {
			}
		}

		static boolean isAvailable() {
			return isOK;
		}
	}
	
	/**
	 * Gates strategy 06 on the existence of Camera.open(int).
	 */
	static class API_SKY {
		static Method openCameraMethod = null; 		 		
		static boolean isOK = false;
		
		static 
		{
			try {
				openCameraMethod = Camera.class.getMethod("open", int.class);								
				isOK = true;				
			}
			catch (Exception e) 
			{}
		}
		
		static boolean isAvailable() 
		{
			return isOK;
		}		
	}
	
	/**
	 * Holds candidate pairs of vendor class name and no-argument static method, checked in table
	 * order.
	 */
	static class FrontFacingCameraMapper
	{
	    static FrontFacingCameraMapper [] Map = 
	    {
	        new FrontFacingCameraMapper( "android.hardware.HtcFrontFacingCamera", "getCamera" ),
	        new FrontFacingCameraMapper( "com.sprint.hardware.twinCamDevice.FrontFacingCamera", "getFrontFacingCamera" ),
	        new FrontFacingCameraMapper( "android.hardware.CameraSlave", "open" ),
	        new FrontFacingCameraMapper( "com.motorola.hardware.frontcamera.FrontCamera", "getFrontCamera" ),
	        new FrontFacingCameraMapper( "android.hardware.Camera", "openSub" )
	    };

	    private final String className;
	    private final String methodName;
	    /**
	     * Its -1 initializer runs before the static block only because it is declared above it,
	     * since static initializers run in textual order. Moving the block up would let this
	     * initializer overwrite the chosen index.
	     */
	    private static int preferredIndex = -1;

	    /**
	     * Records the first entry whose class loads and declares the named method, or leaves -1
	     * when none resolve.
	     */
	    static 
	    {
	        int index = 0;
	        for( FrontFacingCameraMapper map : Map ) 
	        {
	            try 
	            {
	                Class mapped = Class.forName( map.className );
	                Method method = mapped.getDeclaredMethod( map.methodName );
	                preferredIndex = index;
	                break;
	            }
	            catch( Exception e ) 
	            {
	            }
	            index++;
	        }
	    }

	    FrontFacingCameraMapper( final String className, final String methodName ) {
	        this.className = className;
	        this.methodName = methodName;
	    }

	    /**
	     * Resolves the chosen entry again and invokes it with a null target, as a static call. Any
	     * failure, including a result that is not a Camera, returns null.
	     */
	    static Camera getPreferredCamera() 
	    {
	        if( preferredIndex == -1 ) 
	        {
	            return null;
	        }
	        try 
	        {
	            final Class mapped = Class.forName( Map[preferredIndex].className );
	            final Method method = mapped.getDeclaredMethod( Map[preferredIndex].methodName );
	            final Camera camera = (Camera) method.invoke( null );
	            if( camera == null ) 
	            {
	                return null;
	            }
	            return camera;
	        }
	        catch( Exception ignored ) 
	        {
	            return null;
	        }
	    }
	}
	
	static class FrontFacingCameraSwitcher
	{
	    /**
	     * Null when the lookup fails, which is the condition strategy 03 checks before it opens
	     * anything.
	     */
	    private static Method DualCameraSwitchMethod;
	    static
	    {
	        try
	        {
	            DualCameraSwitchMethod = Class.forName( "android.hardware.Camera" ).getMethod("DualCameraSwitch", int.class );                        
	        }
	        catch( Exception e ){}
	    }
	    static Method getSwitcher()
	    {
	        return DualCameraSwitchMethod;
	    }
	}
}
