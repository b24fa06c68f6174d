/*
 * Shows one tracked device on a Google map. It fetches the device's newest reported position from
 * the server and stores it on the host activity's current device. It then draws a custom marker
 * with an info window, plus a straight line to the phone's location. onViewCreated starts both the
 * network request and map loading. A newer position is saved and a DispatchTask is posted to the
 * UI thread; showDeviceLocation picks and converts coordinates and hands them to addDeviceMarker,
 * which uses createMarkerIcon and drawRoute. mMap is set only in onMapReady, so showDeviceLocation
 * waits for it and addDeviceMarker catches the failure.
 */
package map

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.os.Bundle
import android.os.RemoteException
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.device.binding.DispatchTask
import com.baichuang.bean.DeviceListBean
import com.baichuang.bletracker.MapsActivity
import com.baichuang.bletracker.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RuntimeRemoteException
import dialog.DialogUtils
import dialogs.LoadingDialog
import geo.GeocodeUtils
import http.HttpManager
import http.ResponseCallback
import java.io.IOException
import java.util.HashMap
import java.util.UUID
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import security.CryptoUtils
import text.GuidFormatter
import util.CommonUtils

class DeviceMapFragment : SupportMapFragment(), OnMapReadyCallback {
    private lateinit var mMap: GoogleMap
    /**
     * Set only when the host is a MapsActivity; while null, requestDeviceLocation returns at once
     * and onMapReady leaves the my-location layer off.
     */
    @JvmField var activity: MapsActivity? = null
    /**
     * Created in onViewCreated just before requestDeviceLocation shows it; the response handlers
     * dismiss it on the UI thread.
     */
    @JvmField var loadingDialog: LoadingDialog? = null  //loading弹窗

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // 获取MapsActivity的实例
        if (activity is MapsActivity) {
            this.activity = activity
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before requestDeviceLocation, which calls show() through a null-safe call and
        // would otherwise silently skip the indicator.
        loadingDialog = DialogUtils.createLoadingDialog(context)
        // The request is sent before the map exists, because the map is only needed once a result
        // is drawn.
        requestDeviceLocation()
        getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // 打开定位
        if(activity!=null && ContextCompat.checkSelfPermission(activity!!,Manifest.permission.ACCESS_FINE_LOCATION )==  PackageManager.PERMISSION_GRANTED){
            // Only enabled when fine location permission is granted; the later getMyLocation calls
            // in addDeviceMarker and showDeviceLocation depend on this layer.
            mMap.isMyLocationEnabled=true
        }
        Log.d("TAG", "onMapReady")
        // Both layouts are inflated once and reused; each call only rebinds the marker's title and
        // snippet into the two text views.
        val infoWindowAdapter: GoogleMap.InfoWindowAdapter = object : GoogleMap.InfoWindowAdapter {
            private val contentsView: View
            private val windowView: View
            private var contentsName: TextView? = null
            private var windowName: TextView? = null
            private var contentsTime: TextView? = null
            private var windowTime: TextView? = null

            init {
                contentsView =
                    layoutInflater.inflate(R.layout.custom_info, null)
                windowView = layoutInflater.inflate(R.layout.custom_info, null)
            }

            // Returning a non-null view makes the map use this layout as the whole info window.
            override fun getInfoWindow(marker: Marker): View? {
                windowName = windowView.findViewById<TextView>(R.id.tv_tag_name)
                windowTime = windowView.findViewById<TextView>(R.id.tv_tag_tiem)
                windowName?.text = marker.title
                windowTime?.text = marker.snippet
                return windowView
            }

            override fun getInfoContents(marker: Marker): View? {
                contentsName = contentsView.findViewById<TextView>(R.id.tv_tag_name)
                contentsTime = contentsView.findViewById<TextView>(R.id.tv_tag_tiem)
                contentsName?.text = marker.title
                contentsTime?.text = marker.snippet
                return contentsView
            }
        }
        mMap.setInfoWindowAdapter(infoWindowAdapter)
        mMap.setOnMapLoadedCallback {
        }
    }

    /**
     * Renders the custom_info_window layout with a type-specific picture into a bitmap for a
     * marker icon. Example: type 3 picks R.mipmap.car, while any type outside 1 to 19, such as 0,
     * keeps the default R.mipmap.c3.
     */
    fun createMarkerIcon(type: Int): Bitmap {
        //根据type变换图片
        var  ty:Int = R.mipmap.c3

        when(type){
            1->ty = R.mipmap.bicycle
            2->ty= R.mipmap.motorbike
            3->ty= R.mipmap.car
            4->ty= R.mipmap.backpack
            5->ty= R.mipmap.wallet
            6->ty= R.mipmap.handbag
            7->ty= R.mipmap.camera
            8->ty= R.mipmap.trunk
            9->ty= R.mipmap.key
            10->ty= R.mipmap.pet
            11->ty= R.mipmap.perla
            12->ty= R.mipmap.tommy
            13->ty= R.mipmap.papa
            14->ty= R.mipmap.mama
            15->ty= R.mipmap.dhl
            16->ty= R.mipmap.fedex
            17->ty= R.mipmap.ups
            18->ty= R.mipmap.sf
            19->ty= R.mipmap.suitcase
        }

        val customView = layoutInflater.inflate(R.layout.custom_info_window, null)
        val imageView = customView.findViewById<ImageView>(R.id.iv_tag)
        imageView.setImageResource(ty) // 设置自定义图标

        // View 尚未完成布局时先测量其尺寸
        var width = customView.width
        var height = customView.height
        // A freshly inflated view has not been laid out, so its width and height are 0; measuring
        // with UNSPECIFIED lets it take the size its content asks for.
        if (width <= 0 || height <= 0) {
            val measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            customView.measure(measureSpec, measureSpec)
            width = customView.measuredWidth
            height = customView.measuredHeight
        }
        // 转换 View 为 Bitmap

        val bitmap = Bitmap.createBitmap(
            width,
            height,
            Bitmap.Config.ARGB_8888
        )
        // Bitmap.createBitmap throws for a zero width or height, and addDeviceMarker's catch would
        // absorb that.
        val canvas = Canvas(bitmap)
        // A view that was never laid out has right and bottom at 0, so the else branch places it
        // at the origin with the measured size before drawing.
        if (customView.right > 0 && customView.bottom > 0) {
            customView.layout(customView.left, customView.top, customView.right, customView.bottom)
        } else {
            customView.layout(0, 0, width, height)
        }
        customView.draw(canvas)

        return bitmap
    }

    /**
     * 请求设备定位信息
     */
    fun requestDeviceLocation() {
        // 检查 activity 及当前设备是否为 null，如果为 null 则无法请求
        if (activity == null || activity!!.currentDevice == null) {
            return
        }
        // 显示加载指示器
        loadingDialog?.show()
        // 构建请求参数
        val params = HashMap<String, String>()
        // A fresh guid per request, passed through GuidFormatter before sending.
        val guid = UUID.randomUUID().toString()
        params["guid"] = GuidFormatter.format(guid)
        params["sn"] = activity!!.currentDevice!!.devSn
        params["unique"] = activity!!.currentDevice!!.unque
        // 协议版本
        params["sver"] = "1.0"
        // 客户端版本
        params["cver"] = "1.6.3"
        // 请求类型
        params["type"] = "1"
        // 时间
        params["time"] = CommonUtils.getTimes()
        // 固件版本
        params["fwcver"] = "1.0.0"

        // HttpManager.instance is created lazily here if nothing has set it yet.
        if (HttpManager.instance == null) {
            HttpManager.instance = HttpManager()
        }
        val httpManager = HttpManager.instance!!

        val listener = object : HttpManager.ResultListener {
            @Throws(IOException::class, JSONException::class)
            override fun onSuccess(data: String) {
                // 解析响应数据，获取位置信息
                val response = JSONObject(data)
                // The response must hold a data array of reports, each read for timestamp,
                // latitude and longitude.
                val reports = response.getJSONArray("data")
                // 获取位置列表
                var timeStampMax: Long = 0 // 最新的定位时间戳
                var maxLat = 0.0 // 最新的定位纬度
                var maxLon = 0.0 // 最新的定位经度
                // Keeps the report with the largest timestamp. The strict > keeps the first of
                // equal timestamps, and a report without a timestamp reads as 0 and is never
                // picked. Example: timestamps 100, 300, 200 leave the coordinates of the 300
                // report.
                for (i in 0 until reports.length()) {
                    val itemObj = reports.getJSONObject(i)
                    val timestamp = itemObj.optLong("timestamp")
                    if (timestamp > timeStampMax) {
                        // 更新最新的定位时间戳、纬度和经度
                        timeStampMax = timestamp
                        maxLat = itemObj.optDouble("latitude")
                        maxLon = itemObj.optDouble("longitude")
                    }
                }
                // 如果最新的定位时间戳有效，并且比设备的上一次定位时间更新，则保存最新的位置信息
                if (timeStampMax > 0 && timeStampMax.toString().compareTo(activity!!.currentDevice!!.locationTime ?: "")> 0) {
                    // Reached only for a newer report. The timestamps are compared as strings, and
                    // a null stored locationTime compares as empty, so any positive timestamp
                    // replaces it.
                    activity!!.currentDevice!!.lat = maxLat
                    activity!!.currentDevice!!.lon = maxLon
                    activity!!.currentDevice!!.locationTime = timeStampMax.toString()
                    //根据经纬度获取地址名称
                    val result = GeocodeUtils.getAddress(context!!, maxLat, maxLon)
                    // The geocoder result supplies both the address text and the inChina flag that
                    // later decides whether showDeviceLocation converts the coordinates.
                    activity!!.currentDevice!!.locationName = result.address  // 更新地址名称
                    activity!!.currentDevice!!.china = result.inChina          // 更新是否是国内地址
                    // Persists lat, lon, locationTime, locationName and china together, after all
                    // of them are set.
                    activity!!.currentDevice!!.saveOrUpdate()
                    // 在主线程中显示设备位置
                    val hostActivity = getActivity() ?: return
                    // Map and view work must run on the UI thread, so DispatchTask is posted
                    // there; if the fragment is detached, the update stays saved but nothing is
                    // shown.
                    hostActivity.runOnUiThread(DispatchTask(this@DeviceMapFragment, null, 1))
                    return
                }
                // No newer position: only the loading dialog is dismissed, and the stored device
                // and the map stay as they were.
                val hostActivity = getActivity()
                hostActivity?.runOnUiThread { loadingDialog?.dismiss() }
            }

            // A failed request ends like a stale response: the dialog is dismissed and the device
            // record is untouched.
            override fun onFailure(data: String) {
                val hostActivity = getActivity()
                hostActivity?.runOnUiThread { loadingDialog?.dismiss() }
            }
        }

        // 发起网络请求，获取设备位置信息
        val sidPrefix = CommonUtils.createSidPrefix()
        // All parameters are serialized to JSON first, because only their encrypted form is sent.
        val json = JSONObject(params as Map<*, *>).toString()
        try {
            val encrypted = CryptoUtils.encrypt(CommonUtils.deriveKey(sidPrefix), json)
            // After clearing, the form body carries a single sid field: the prefix, a hyphen and
            // the ciphertext, whose key was derived from that same prefix.
            params.clear()
            params["sid"] = sidPrefix + "-" + encrypted
            val formBuilder = FormBody.Builder()
            for ((key, value) in params) {
                formBuilder.add(key, value)
            }
            val request = Request.Builder()
                .url(httpManager.baseUrl + "/D/Gd")
                .post(formBuilder.build())
                .build()
            // The same sidPrefix is handed to ResponseCallback along with the listener.
            httpManager.client.newCall(request).enqueue(ResponseCallback(listener, httpManager, sidPrefix))
        } catch (e: Exception) {
            // An encryption or request-building failure is only logged, and no request is sent.
            e.printStackTrace()
        }
    }

    /**
     * 添加设备
     * @param latitude
     * @param longitude
     * @param type
     * @param title
     * @param text
     */
    fun addDeviceMarker(latitude: Double, longitude: Double, type: Int, title: String, text: String) {
        // The outer catch also covers an mMap that onMapReady has not set yet and the
        // RuntimeRemoteException wrappers below, so any failure in these steps is logged instead
        // of crashing.
        try {
            // 清除地图上的所有标记
            mMap.clear()
            // 添加设备标记
            val devicePoint = LatLng(latitude, longitude)
            var position: Location? = null
            try {
                position = mMap.getMyLocation()
            } catch (exception: RemoteException) {
                throw RuntimeRemoteException(exception)
            }
            // The phone position exists only when the my-location layer has a fix; without one,
            // the marker is drawn with no line.
            if (position != null) {
                val phonePoint = LatLng(position.latitude, position.longitude) // 手机当前位置
                val markerPointList: MutableList<LatLng> = ArrayList()
                markerPointList.add(devicePoint)
                markerPointList.add(phonePoint)
                // Two points give one straight segment from the device to the phone.
                drawRoute(markerPointList)
            }
            // 创建设备标记选项
            val markerOptions = MarkerOptions()
            markerOptions.position(devicePoint)
            // Title and snippet fill the custom info window set up in onMapReady.
            markerOptions.title(title)
            markerOptions.snippet(text)
            //设置图标
            val imageBitmap = createMarkerIcon(type)
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(imageBitmap))
            // 添加标记到地图上
            val marker = mMap.addMarker(markerOptions)
            // 显示信息窗口
            marker!!.showInfoWindow()
            // 将相机移动到设备标记位置
            try {
                // Centers on the device without animation and keeps the current zoom.
                mMap.moveCamera(CameraUpdateFactory.newLatLng(devicePoint))
            } catch (exception: RemoteException) {
                throw RuntimeRemoteException(exception)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 显示设备位置
     */
    @SuppressLint("MissingPermission")
    fun showDeviceLocation(deviceListBean: DeviceListBean) {
        // Without a stored locationTime there is nothing to show, and the map is left unchanged.
        if (deviceListBean.locationTime == null || deviceListBean.locationTime!!.isEmpty()) {
            return
        }
        // Before onMapReady there is no map to draw on, so the location is shown once it is ready.
        if (!::mMap.isInitialized) {
            // The lambda ignores the map it receives and re-enters through mMap, so it relies on
            // onMapReady having set mMap; if not, it defers again.
            getMapAsync { showDeviceLocation(deviceListBean) }
            return
        }
        //定位时间戳转换成时间
        val time = CommonUtils.formatTime(deviceListBean.locationTime!!.toLong())

        // locationTime must be numeric, since toLong() above throws otherwise. When isAround, the
        // stored position is replaced by the phone's and stamped with the current time, so the
        // marker sits on the phone. With no fix, the stored position is used. The snippet time was
        // formatted first, so it still shows the previous locationTime.
        if (deviceListBean.isAround) {
            //若是蓝牙设备且在覆盖范围内，则图标位置为手机位置
            var location: Location? = null
            try {
                location = mMap.myLocation
            } catch (exception: RemoteException) {
                throw RuntimeRemoteException(exception)
            }
            if (location != null) {
                deviceListBean.lat=location.latitude
                deviceListBean.lon=location.longitude
                deviceListBean.locationTime= System.currentTimeMillis().toString()
                deviceListBean.saveOrUpdateAsync()
            }
        }
        var lon = 0.0
        var lat = 0.0
        // The china flag is set in requestDeviceLocation from the geocoder result.
        if (deviceListBean.china) {
            //国内地址需要转换（WGS-84 转 GCJ-02），国外不需要
            val srcLon = deviceListBean.lon
            val srcLat = deviceListBean.lat
            // Offsets are computed from x = lon - 105 and y = lat - 35. latOffset and lonOffset
            // each add three rounds of weighted sine terms to a polynomial base.
            val x = srcLon - 105.0
            val y = srcLat - 35.0
            val doubleX = x * 2.0
            val tenthX = x * 0.1
            val tenthXY = tenthX * y
            val latBase = Math.sqrt(Math.abs(x)) * 0.2 + (tenthXY + (y * 0.2 * y + (y * 3.0 + (doubleX + -100.0))))
            val sixPiX = 6.0 * x * Math.PI
            val sinSixPiX = Math.sin(sixPiX) * 20.0
            val twoPiX = doubleX * Math.PI
            val latStep1 = (Math.sin(twoPiX) * 20.0 + sinSixPiX) * 2.0 / 3.0 + latBase
            val piY = y * Math.PI
            val sinPiY = Math.sin(piY) * 20.0
            val latStep2 = (Math.sin(y / 3.0 * Math.PI) * 40.0 + sinPiY) * 2.0 / 3.0 + latStep1
            val sinTwelfthY = Math.sin(y / 12.0 * Math.PI) * 160.0
            val latOffset = (Math.sin(piY / 30.0) * 320.0 + sinTwelfthY) * 2.0 / 3.0 + latStep2
            val lonBase = Math.sqrt(Math.abs(x)) * 0.1 + (tenthX * x + (y * 2.0 + (x + 300.0)) + tenthXY)
            val sinSixPiXForLon = Math.sin(sixPiX) * 20.0
            val lonStep1 = (Math.sin(twoPiX) * 20.0 + sinSixPiXForLon) * 2.0 / 3.0 + lonBase
            val sinPiX = Math.sin(x * Math.PI) * 20.0
            val lonStep2 = (Math.sin(x / 3.0 * Math.PI) * 40.0 + sinPiX) * 2.0 / 3.0 + lonStep1
            val sinTwelfthX = Math.sin(x / 12.0 * Math.PI) * 150.0
            val lonOffset = (Math.sin(x / 30.0 * Math.PI) * 300.0 + sinTwelfthX) * 2.0 / 3.0 + lonStep2
            // The offsets are then scaled by latitude-dependent terms. The longitude term divides
            // by cos(radLat), so the same lonOffset shifts longitude further at higher latitudes.
            val radLat = srcLat / 180.0 * Math.PI
            val sinRadLat = Math.sin(radLat)
            val magic = 1.0 - 0.006693421622965943 * sinRadLat * sinRadLat
            val sqrtMagic = Math.sqrt(magic)
            lon = srcLon + lonOffset * 180.0 / (Math.cos(radLat) * (6.378245E06 / sqrtMagic) * Math.PI)
            lat = srcLat + latOffset * 180.0 / (6.335552717000426E06 / (magic * sqrtMagic) * Math.PI)
        } else {
            // Without conversion, the stored coordinates are used unchanged.
            lat = deviceListBean.lat
            lon = deviceListBean.lon
        }

        //添加图标
        addDeviceMarker(lat, lon, deviceListBean.type, deviceListBean.tagName, time)
    }


    /**
     * 在地图上绘制一条直线路径
     *
     * @param markerPointList
     */
    fun drawRoute(markerPointList: MutableList<LatLng>) {
        // Returns without drawing when the fragment is detached, since the color lookup needs a
        // context; it does not remove earlier lines itself.
        if (context == null) {
            return
        }
        // 创建折线选项
        val polylineOptions = PolylineOptions()
        // Width is in screen pixels, and points are joined in list order.
        polylineOptions.width(8f)
        polylineOptions.color(
            ContextCompat.getColor(
                requireContext(),
                R.color.design_default_color_secondary_variant
            )
        )

        // 遍历路线点列表，将其添加到折线选项中
        for (i in markerPointList.indices) {
            polylineOptions.add(markerPointList[i])
        }

        // 在地图上添加路线
        try {
            mMap.addPolyline(polylineOptions)
        } catch (exception: RemoteException) {
            throw RuntimeRemoteException(exception)
        }
    }

    /**
     * Only defers to the default handling, so showing the fragment again neither refetches nor
     * redraws the device.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }


}
