package valvovo;

import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.W32APIOptions;

import java.util.List;
import java.util.Properties;

import javafx.stage.Window;

/**
 * Utility class to handle Windows-specific API calls for setting window frame
 * appearance
 */
public class WindowFrameUtil {

	// Constants for DWM window attributes
	private static final int DWMWA_USE_IMMERSIVE_DARK_MODE = 20;
	/**
	 * Tried only when the call with DWMWA_USE_IMMERSIVE_DARK_MODE returns non-zero.
	 */
	private static final int DWMWA_USE_IMMERSIVE_DARK_MODE_OLD = 19;

	// Debugging information
	private static StringBuilder debugInfo = new StringBuilder();
	/**
	 * Set true by either loading path: the static initializer or loadDwmApi.
	 */
	private static boolean dwmApiLoaded = false;

	// For direct approach loading of native library
	private static NativeLibrary dwmApiLibrary = null;
	/**
	 * Non-null only when the static initializer found the export; it gates the direct-call path.
	 */
	private static Function dwmSetWindowAttributeFunction = null;

	// Native interface for Windows DWM API
	private interface DwmApi extends WinNT {
		/**
		 * Initialized on first access to INSTANCE, not with the outer class. Because the check in
		 * setWindowFrameDarkMode short-circuits on dwmApiLoaded, loadDwmApi runs only after the
		 * static initializer has already loaded the library.
		 */
		DwmApi INSTANCE = loadDwmApi();

		int DwmSetWindowAttribute(WinDef.HWND hwnd, int dwAttribute, Pointer pvAttribute, int cbAttribute);
	}

	// Static initializer to load the library directly
	static {
		// Everything is caught, so loading this class never fails; off Windows both loading
		// attempts are skipped and dwmApiLoaded stays false.
		try {
			debugInfo.append("Initializing WindowFrameUtil\n");
			debugInfo.append("JNA native path: ").append(System.getProperty("jna.library.path", "default")).append("\n");
			debugInfo.append("Java library path: ").append(System.getProperty("java.library.path", "default"))
					.append("\n");

			// Only attempt if on Windows
			if (isWindows()) {
				// First try direct approach without interface
				try {
					System.out.println("Trying to load dwmapi library directly");
					// Resolves the export through JNA without an interface mapping.
					dwmApiLibrary = NativeLibrary.getInstance("dwmapi");
					dwmSetWindowAttributeFunction = dwmApiLibrary.getFunction("DwmSetWindowAttribute");
					dwmApiLoaded = true;
					debugInfo.append("Successfully loaded dwmapi library directly\n");
					System.out.println("Successfully loaded dwmapi library directly");
				} catch (Throwable t) {
					debugInfo.append("Failed to load dwmapi library directly: ").append(t.getMessage()).append("\n");
					System.err.println("Failed to load dwmapi library directly: " + t.getMessage());
					t.printStackTrace();

					// Try alternative loading method
					try {
						debugInfo.append("Trying alternative loading method\n");
						// Second attempt loads the DLL through the JVM first, then looks the
						// export up through JNA again.
						System.loadLibrary("dwmapi");
						dwmApiLibrary = NativeLibrary.getInstance("dwmapi");
						dwmSetWindowAttributeFunction = dwmApiLibrary.getFunction("DwmSetWindowAttribute");
						dwmApiLoaded = true;
						debugInfo.append("Successfully loaded dwmapi with System.loadLibrary\n");
						System.out.println("Successfully loaded dwmapi with System.loadLibrary");
					} catch (Throwable t2) {
						debugInfo.append("Failed to load dwmapi with System.loadLibrary: ").append(t2.getMessage())
								.append("\n");
						System.err.println("Failed to load dwmapi with System.loadLibrary: " + t2.getMessage());
						t2.printStackTrace();
					}
				}
			}
		} catch (Throwable t) {
			// Catch absolutely everything and record it
			debugInfo.append("General error in static initializer: ").append(t.getMessage()).append("\n");
			t.printStackTrace();
		}
	}

	// Load the DWM API library
	private static DwmApi loadDwmApi() {
		try {
			System.out.println("Attempting to load dwmapi library through JNA interface...");
			// DEFAULT_OPTIONS applies JNA's Win32 type and function mappers to the interface
			// calls. Returns null on failure, which setWindowFrameDarkMode checks.
			DwmApi instance = Native.loadLibrary("dwmapi", DwmApi.class, W32APIOptions.DEFAULT_OPTIONS);
			dwmApiLoaded = true;
			System.out.println("Successfully loaded dwmapi library through JNA interface");
			return instance;
		} catch (Throwable t) {
			System.err.println("Failed to load dwmapi library through JNA interface: " + t.getMessage());
			t.printStackTrace();
			debugInfo.append("ERROR loading dwmapi through JNA interface: ").append(t.getMessage()).append("\n");
			debugInfo.append("Stack trace: \n");
			for (StackTraceElement element : t.getStackTrace()) {
				debugInfo.append("  ").append(element.toString()).append("\n");
			}
			return null; // Will be handled in methods
		}
	}

	/**
	 * Gets debug information from the last operation
	 */
	public static String getDebugInfo() {
		// The buffer grows across calls and is cleared only by resetDebugInfo, which
		// setAllWindowFramesDarkMode calls first.
		return debugInfo.toString();
	}

	/**
	 * Resets debug information
	 */
	public static void resetDebugInfo() {
		// Replacing the buffer drops the static initializer's load log; the system info header
		// records the resulting load state instead.
		debugInfo = new StringBuilder();
		addSystemInfo();
	}

	/**
	 * Adds system information to debug record
	 */
	private static void addSystemInfo() {
		Properties props = System.getProperties();
		debugInfo.append("=== SYSTEM INFO ===\n");
		debugInfo.append("OS Name: ").append(props.getProperty("os.name")).append("\n");
		debugInfo.append("OS Version: ").append(props.getProperty("os.version")).append("\n");
		debugInfo.append("OS Arch: ").append(props.getProperty("os.arch")).append("\n");
		debugInfo.append("Java Version: ").append(props.getProperty("java.version")).append("\n");
		debugInfo.append("Java Vendor: ").append(props.getProperty("java.vendor")).append("\n");
		debugInfo.append("JNA Version: ").append("5.13.0").append("\n");
		debugInfo.append("User Dir: ").append(props.getProperty("user.dir")).append("\n");
		debugInfo.append("DwmApi Loaded: ").append(dwmApiLoaded).append("\n");
		debugInfo.append("DwmApi Library: ").append(dwmApiLibrary != null ? "Available" : "Null").append("\n");
		debugInfo.append("DwmSetWindowAttribute Function: ")
				.append(dwmSetWindowAttributeFunction != null ? "Available" : "Null").append("\n");
		debugInfo.append("\n=== DARK MODE OPERATIONS ===\n");
	}

	/**
	 * Check if the current OS is Windows
	 */
	public static boolean isWindows() {
		// Any os.name containing "win", ignoring case, counts as Windows.
		String os = System.getProperty("os.name").toLowerCase();
		return os.contains("win");
	}

	/**
	 * Alternative method using direct native function call
	 */
	public static boolean setWindowFrameDarkModeDirectCall(long windowHandle, boolean darkMode) {
		if (!isWindows()) {
			debugInfo.append("Not Windows, skipping direct call\n");
			return false;
		}

		if (dwmSetWindowAttributeFunction == null) {
			debugInfo.append("DwmSetWindowAttribute function not available for direct call\n");
			return false;
		}

		try {
			// Create HWND
			WinDef.HWND hwnd = new WinDef.HWND(Pointer.createConstant(windowHandle));
			debugInfo.append("HWND created for direct call\n");

			// Convert boolean to int value (1 for true, 0 for false)
			int darkModeInt = darkMode ? 1 : 0;

			// Create memory for the DWORD
			Memory mem = new Memory(4); // 4 bytes for a DWORD
			// The size passed as the last argument must stay 4 to match this buffer.
			mem.setInt(0, darkModeInt);
			debugInfo.append("Memory set for direct call: ").append(darkModeInt).append("\n");

			// First try with the newer attribute
			int result;
			debugInfo.append("Trying direct call with DWMWA_USE_IMMERSIVE_DARK_MODE=")
					.append(DWMWA_USE_IMMERSIVE_DARK_MODE).append("\n");

			// Create argument array for invoke
			Object[] args = new Object[] { hwnd, DWMWA_USE_IMMERSIVE_DARK_MODE, mem, 4 };

			// Call the function directly
			result = (Integer) dwmSetWindowAttributeFunction.invoke(Integer.class, args);
			debugInfo.append("Direct call result: ").append(result).append(" (0=success, non-zero=error)\n");

			// If newer method fails, try with the older attribute
			if (result != 0) {
				debugInfo.append("Trying direct call with DWMWA_USE_IMMERSIVE_DARK_MODE_OLD=")
						.append(DWMWA_USE_IMMERSIVE_DARK_MODE_OLD).append("\n");

				// Update the attribute in the args
				args[1] = DWMWA_USE_IMMERSIVE_DARK_MODE_OLD;

				result = (Integer) dwmSetWindowAttributeFunction.invoke(Integer.class, args);
				debugInfo.append("Direct call result: ").append(result).append(" (0=success, non-zero=error)\n");
			}

			boolean success = (result == 0);
			debugInfo.append("Direct call operation " + (success ? "SUCCEEDED" : "FAILED") + "\n");
			return success;

		} catch (Exception e) {
			debugInfo.append("ERROR in direct call: ").append(e.getMessage()).append("\n");
			debugInfo.append("Stack trace: \n");
			for (StackTraceElement element : e.getStackTrace()) {
				debugInfo.append("  ").append(element.toString()).append("\n");
			}
			System.err.println("Error in direct call: " + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Set the Windows window frame to dark mode or light mode Uses the DWM API to
	 * change the title bar appearance
	 * 
	 * @param windowHandle The native window handle (HWND)
	 * @param darkMode     true for dark mode, false for light mode
	 * @return true if the operation succeeded, false otherwise
	 */
	public static boolean setWindowFrameDarkMode(long windowHandle, boolean darkMode) {
		if (!isWindows()) {
			debugInfo.append("Not Windows, skipping\n");
			return false; // Only implemented for Windows
		}

		// Try direct call first if available
		if (dwmSetWindowAttributeFunction != null) {
			boolean directResult = setWindowFrameDarkModeDirectCall(windowHandle, darkMode);
			if (directResult) {
				return true;
			}
			debugInfo.append("Direct call failed, trying interface method\n");
		}

		// If direct call failed or is not available, try the interface method
		if (!dwmApiLoaded || DwmApi.INSTANCE == null) {
			debugInfo.append("DwmApi interface not loaded, cannot set window frame dark mode\n");
			return false; // Library not available
		}

		try {
			// Create HWND for Windows API
			WinDef.HWND hwnd = new WinDef.HWND(Pointer.createConstant(windowHandle));
			debugInfo.append("HWND created\n");

			// Convert boolean to int value (1 for true, 0 for false)
			int darkModeInt = darkMode ? 1 : 0;

			// Create memory for the DWORD
			Memory mem = new Memory(4); // 4 bytes for a DWORD
			mem.setInt(0, darkModeInt);
			debugInfo.append("Memory set: ").append(darkModeInt).append("\n");

			// First try with the newer attribute
			int result;
			debugInfo.append("Trying DWMWA_USE_IMMERSIVE_DARK_MODE=").append(DWMWA_USE_IMMERSIVE_DARK_MODE)
					.append("\n");
			result = DwmApi.INSTANCE.DwmSetWindowAttribute(hwnd, DWMWA_USE_IMMERSIVE_DARK_MODE, mem, 4);
			debugInfo.append("Result: ").append(result).append(" (0=success, non-zero=error)\n");

			// If newer method fails, try with the older attribute
			if (result != 0) {
				debugInfo.append("Trying DWMWA_USE_IMMERSIVE_DARK_MODE_OLD=")
						.append(DWMWA_USE_IMMERSIVE_DARK_MODE_OLD).append("\n");
				result = DwmApi.INSTANCE.DwmSetWindowAttribute(hwnd, DWMWA_USE_IMMERSIVE_DARK_MODE_OLD, mem, 4);
				debugInfo.append("Result: ").append(result).append(" (0=success, non-zero=error)\n");
			}

			boolean success = (result == 0);
			debugInfo.append("Operation " + (success ? "SUCCEEDED" : "FAILED") + "\n");
			return success;
		} catch (Exception e) {
			debugInfo.append("ERROR: ").append(e.getMessage()).append("\n");
			debugInfo.append("Stack trace: \n");
			for (StackTraceElement element : e.getStackTrace()) {
				debugInfo.append("  ").append(element.toString()).append("\n");
			}
			System.err.println("Error setting window frame dark mode: " + e.getMessage());
			// Unlike the direct path, no stack trace goes to stderr; it is recorded only in
			// debugInfo.
			return false;
		}
	}

	/**
	 * Set all application windows to dark or light mode
	 */
	public static boolean setAllWindowFramesDarkMode(boolean darkMode) {
		// Reset debug info and add a set of system info first
		resetDebugInfo();
		debugInfo.append("Setting ALL Window Frames to Dark Mode: ").append(darkMode).append("\n\n");
		System.out.println("===============================================");
		System.out.println("setAllWindowFramesDarkMode called with: " + darkMode);
		System.out.println("===============================================");

		if (!isWindows()) {
			System.out.println("Not running on Windows, skipping");
			return false;
		}

		// Gives up only when neither path is available; setWindowFrameDarkMode picks whichever
		// works.
		if (!dwmApiLoaded && dwmSetWindowAttributeFunction == null) {
			debugInfo.append("No DWM API access method available, cannot set window frame dark mode\n");
			System.out.println("No DWM API access method available, cannot set window frame dark mode");
			return false;
		}

		boolean success = false;
		try {
			// Lists only the JavaFX windows currently showing.
			List<Window> windows = Window.getWindows();
			debugInfo.append("Found ").append(windows.size()).append(" window(s)\n\n");

			int windowIndex = 0;
			for (Window window : windows) {
				try {
					windowIndex++;
					debugInfo.append("=== WINDOW ").append(windowIndex).append(" ===\n");

					// Get the handle using our reflection method
					long windowHandle = getWindowHandle(window);
					debugInfo.append("Handle: ").append(windowHandle).append("\n");

					// Set the dark mode
					boolean windowSuccess = setWindowFrameDarkMode(windowHandle, darkMode);
					// True overall if at least one window succeeded; one window's exception is
					// logged and the loop goes on.
					success = success || windowSuccess;

					debugInfo.append("Window ").append(windowIndex).append(" result: ").append(windowSuccess)
							.append("\n\n");
				} catch (Exception e) {
					debugInfo.append("Window error: ").append(e.getMessage()).append("\n");
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			debugInfo.append("Overall error: ").append(e.getMessage()).append("\n");
			for (StackTraceElement element : e.getStackTrace()) {
				debugInfo.append("  ").append(element.toString()).append("\n");
			}
			e.printStackTrace();
		}

		debugInfo.append("\n=== FINAL RESULT ===\n");
		debugInfo.append("At least one window succeeded: ").append(success).append("\n");
		return success;
	}

	/**
	 * Get the native window handle from a JavaFX Window using reflection
	 */
	public static long getWindowHandle(Window window) {
		try {
			debugInfo.append("Attempting to get window handle via reflection\n");

			if (window instanceof javafx.stage.Stage) {
				// Approach 1: Try getting through Window's internal peer
				Object tkStage = null;
				try {
					// Reaches a non-public Window method; if the lookup or setAccessible fails,
					// the impl_getPeer name is tried.
					java.lang.reflect.Method getPeerMethod = javafx.stage.Window.class.getDeclaredMethod("getPeer");
					getPeerMethod.setAccessible(true);
					tkStage = getPeerMethod.invoke(window);
					debugInfo.append("Got TKStage via Window.getPeer()\n");
				} catch (Exception e) {
					debugInfo.append("Failed to get TKStage via Window.getPeer(): ").append(e.getMessage()).append("\n");

					// Fall back to impl_getPeer
					try {
						java.lang.reflect.Method getImplPeerMethod = javafx.stage.Window.class
								.getDeclaredMethod("impl_getPeer");
						getImplPeerMethod.setAccessible(true);
						tkStage = getImplPeerMethod.invoke(window);
						debugInfo.append("Got TKStage via impl_getPeer()\n");
					} catch (Exception e2) {
						debugInfo.append("Failed to get TKStage via impl_getPeer(): ").append(e2.getMessage())
								.append("\n");
					}
				}

				// If we got the TKStage, try to get the native handle
				if (tkStage != null) {
					// Try to get the platform window
					try {
						// getMethod finds only public methods of the peer's runtime class,
						// inherited ones included.
						java.lang.reflect.Method getPlatformWindowMethod = tkStage.getClass()
								.getMethod("getPlatformWindow");
						getPlatformWindowMethod.setAccessible(true);
						Object platformWindow = getPlatformWindowMethod.invoke(tkStage);

						if (platformWindow != null) {
							// Try to get native handle
							java.lang.reflect.Method getNativeHandleMethod = platformWindow.getClass()
									.getMethod("getNativeHandle");
							getNativeHandleMethod.setAccessible(true);
							Object handle = getNativeHandleMethod.invoke(platformWindow);

							// Only a Long counts as a handle; any other type falls through to 0
							// below.
							if (handle instanceof Long) {
								debugInfo.append("Successfully got window handle via reflection\n");
								return (Long) handle;
							}
						}
					} catch (Exception e) {
						debugInfo.append("Failed to get window handle from TKStage: ").append(e.getMessage())
								.append("\n");
					}
				}
			}

			// No success: 0, as on error, since a hash code is no native handle
			debugInfo.append("Could not get proper handle\n");
			return 0;
		} catch (Exception e) {
			debugInfo.append("Error getting window handle: ").append(e.getMessage()).append("\n");
			return 0;
		}
	}
}
