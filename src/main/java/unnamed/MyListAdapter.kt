package unnamed

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorbetix.tablet.MainApplication
import com.dorbetix.tablet.R
import com.dorbetix.tablet.floating.AndroidWindow
import com.dorbetix.tablet.floating.SwitchOperationGate
import com.dorbetix.tablet.floating.SwitchOperationNotifier
import com.dorbetix.tablet.modle.SwitchItem
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPInputStream

class MyListAdapter(private val dataList: List<SwitchItem>) : RecyclerView.Adapter<MyListAdapter.ViewHolder>() {

    companion object {
        private const val TAG = "MyListAdapter"
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.item_text)
        val iconView: ImageView = itemView.findViewById(R.id.item_icon)
        val cardView: LinearLayout = itemView.findViewById(R.id.card_view)
    }

    /**
     * Every row inflates the same layout whatever viewType is passed.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        Log.d(TAG, "onCreateViewHolder:" + viewType)
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item, parent, false)
        return ViewHolder(view)
    }

    // 数据绑定
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.d(TAG, "onBindViewHolder:" + dataList[position])
        val item = dataList[position]
        val appPath = item.appPath
        val appLabel = displayName(item)
        holder.textView.text = appLabel
        val icon = convertDataToImage(dataList[position].appIconRawData)
        holder.iconView.setImageBitmap(icon)
        // The listener captures this item's path and label, and rebinding a recycled holder
        // replaces it.
        holder.cardView.setOnClickListener { onClick(appPath, appLabel) }

        // 区分第一个和非第一个item
        val isFirstItem = position == 0
        val context = holder.itemView.context
        val density = context.resources.displayMetrics.density

        // 设置padding（单位：dp转px）
        val horizontalPadding = (24 * density).toInt()
        val verticalPadding = (16 * density).toInt()
        // Only the first row gets extra bottom padding: at density 2.0 that is 40 px instead of 32
        // px.
        val bottomPadding = if (isFirstItem) {
            (20 * density).toInt()
        } else {
            (16 * density).toInt()
        }

        holder.cardView.setPadding(
            horizontalPadding,
            verticalPadding,
            horizontalPadding,
            bottomPadding
        )
    }

    override fun getItemCount(): Int {
        Log.d(TAG, "getItemCount:" + dataList.size)
        return dataList.size
    }

    /**
     * Runs from the application context, so it works without an Activity.
     */
    private fun onClick(path: String, appName: String) {
        val appContext = MainApplication.context
        val gate = SwitchOperationGate.shared(appContext)
        val inProgressMessage = appContext.getString(R.string.switch_in_progress, appName)
        val decision = gate.tryAcquire(path, appName, inProgressMessage)
        if (!decision.didAcquire) {
            AndroidWindow.getInstance()?.showMin()
            // A blank or missing message from the gate falls back to the in-progress text built
            // from the blocking app's name, or an empty name.
            val blockingMessage = decision.blockingState?.message
                ?.takeIf { it.isNotBlank() }
                ?: appContext.getString(
                    R.string.switch_in_progress,
                    decision.blockingState?.appName.orEmpty()
                )
            SwitchOperationNotifier.show(appContext, blockingMessage)
            return
        }

        val intent = Intent(Intent.ACTION_VIEW)
        // Keeping "/" unescaped leaves path separators intact while other characters are escaped:
        // "/a b/c" becomes "/a%20b/c".
        intent.data = Uri.parse("vca://dorbetix.com/switch?appPath=${Uri.encode(path, "/")}")
        // NEW_TASK is required when starting an activity from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            appContext.startActivity(intent)
            AndroidWindow.getInstance()?.showMin()
        } catch (error: Exception) {
            // Releases the gate acquired above so a failed launch does not block later taps.
            SwitchOperationGate.shared(appContext).clear()
            Log.e(TAG, "Unable to open VCA Controller", error)
        }
    }

    private fun displayName(item: SwitchItem): String {
        // Falls back to the file name without extension: "/apps/Editor.app" yields "Editor".
        return item.appTitle.takeIf { it.isNotBlank() }
            ?: item.appPath.substringAfterLast("/").substringBefore(".")
    }

    /**
     * Blank input or any decoding error returns null, which clears the ImageView; BitmapFactory
     * also returns null for bytes it cannot read.
     */
    private fun convertDataToImage(appIconRawData: String): Bitmap? {
        if (appIconRawData.isBlank()) {
            return null
        }
        return try {
            val base64Data = extractBase64Payload(appIconRawData)
            val raw = Base64.decode(base64Data, Base64.DEFAULT)
            val imageBytes = maybeGunzip(raw)
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        } catch (e: Exception) {
            Log.e(TAG, "convertDataToImage decode error", e)
            null
        }
    }

    private fun extractBase64Payload(source: String): String {
        val trimmed = source.trim()
        // A data URI such as "data:image/png;base64,XXXX" yields "XXXX"; a data URI without the
        // marker is passed on whole.
        if (trimmed.startsWith("data:")) {
            val marker = "base64,"
            val markerIndex = trimmed.indexOf(marker)
            if (markerIndex >= 0) {
                return trimmed.substring(markerIndex + marker.length)
            }
        }
        return trimmed
    }

    @Throws(IOException::class)
    private fun maybeGunzip(bytes: ByteArray): ByteArray {
        if (bytes.size < 2) {
            return bytes
        }
        // Gzip streams begin with the bytes 0x1f 0x8b; anything else is returned unchanged.
        val isGzip = bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()
        if (!isGzip) {
            return bytes
        }

        GZIPInputStream(ByteArrayInputStream(bytes)).use { gzipStream ->
            ByteArrayOutputStream().use { output ->
                val buffer = ByteArray(8 * 1024)
                // Copies in 8 KiB chunks until read reports end of stream with -1.
                while (true) {
                    val read = gzipStream.read(buffer)
                    if (read <= 0) {
                        break
                    }
                    output.write(buffer, 0, read)
                }
                // Returning inside both use blocks still closes the two streams.
                return output.toByteArray()
            }
        }
    }

}
