/*
 * Stand-in for the phone's code scanner (kept in stubs/, not Play services), for the start and the
 * tests: Robolectric shadows of Play services' module install client and of ML Kit's code scanner,
 * which on a phone run inside Play services. The scanner's module counts as installed, and a scan
 * reads the text in front of the camera from the system property wik.qr (as wik.hub points the
 * hubs at this machine); with none set the scan is cancelled, as when the user backs out. A class
 * names both [CodeScanner.Modules] and [CodeScanner.Scanning] in its @Config shadows.
 */
package wikphone

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.common.moduleinstall.InstallStatusListener
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallClient
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object CodeScanner {

    /** Play services' module installs: every module, the scanner's among them, is on the phone. */
    @Implements(ModuleInstall::class)
    class Modules {
        companion object {
            @JvmStatic @Implementation
            fun getClient(activity: Activity): ModuleInstallClient = Client
        }
    }

    /** ML Kit's code scanner: each scan reads wik.qr. */
    @Implements(GmsBarcodeScanning::class)
    class Scanning {
        companion object {
            @JvmStatic @Implementation
            fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = Scanner
        }
    }

    private object Client : ModuleInstallClient {
        override fun areModulesAvailable(vararg apis: OptionalModuleApi): Task<ModuleAvailabilityResponse> =
            Tasks.forResult(ModuleAvailabilityResponse(true, 0))

        override fun installModules(request: ModuleInstallRequest): Task<ModuleInstallResponse> =
            Tasks.forResult(ModuleInstallResponse(0, true))

        override fun unregisterListener(listener: InstallStatusListener): Task<Boolean> = Tasks.forResult(true)

        override fun deferredInstall(vararg apis: OptionalModuleApi) = unused()
        override fun getInstallModulesIntent(vararg apis: OptionalModuleApi) = unused()
        override fun releaseModules(vararg apis: OptionalModuleApi) = unused()
        override fun getApiKey() = unused()

        private fun unused(): Nothing = throw UnsupportedOperationException("not called by the app")
    }

    private object Scanner : GmsBarcodeScanner {
        override fun startScan(): Task<Barcode> =
            System.getProperty("wik.qr")?.let { Tasks.forResult(Barcode(Code(it))) } ?: Tasks.forCanceled()

        override fun getOptionalFeatures(): Array<Feature> = emptyArray()
    }

    /** A QR code read as [text]; it carries none of the structured values. */
    private class Code(private val text: String) : BarcodeSource {
        override fun getFormat() = Barcode.FORMAT_QR_CODE
        override fun getValueType() = Barcode.TYPE_TEXT
        override fun getRawValue() = text
        override fun getDisplayValue() = text
        override fun getRawBytes() = text.toByteArray()
        override fun getBoundingBox(): Rect? = null
        override fun getCornerPoints(): Array<Point>? = null
        override fun getCalendarEvent(): Barcode.CalendarEvent? = null
        override fun getContactInfo(): Barcode.ContactInfo? = null
        override fun getDriverLicense(): Barcode.DriverLicense? = null
        override fun getEmail(): Barcode.Email? = null
        override fun getGeoPoint(): Barcode.GeoPoint? = null
        override fun getPhone(): Barcode.Phone? = null
        override fun getSms(): Barcode.Sms? = null
        override fun getUrl(): Barcode.UrlBookmark? = null
        override fun getWifi(): Barcode.WiFi? = null
    }
}
