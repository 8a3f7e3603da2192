package com.welvetia.redmine.view.custom

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.welvetia.redmine.R
import com.welvetia.redmine.other.contract.SelectFileContract
import com.welvetia.redmine.view.adapter.AttachLocalFileAdapter

/**
 * Sheet for attaching files: picks documents through the system picker, lists them, and hands
 * their local paths to [onPicked] on "attach" (null when closed without attaching, also by a rotation).
 */
class FilePickerBottomSheetDialog(private val onPicked: (List<String>?) -> Unit) : BottomSheetDialogFragment() {

    /**
     * The system re-creates the sheet after a rotation or a restore through this constructor; that
     * copy has lost its caller, so it closes at once.
     */
    constructor() : this({})

    private val adapter = AttachLocalFileAdapter(emptyList())
    private var delivered = false

    private val pickFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        adapter.addData(uris.mapNotNull { SelectFileContract.copyToCache(requireContext(), it) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.el_dialog_file_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = this@FilePickerBottomSheetDialog.adapter
        }
        view.findViewById<Button>(R.id.btn_pick_files).setOnClickListener { pickFiles.launch(arrayOf("*/*")) }
        view.findViewById<Button>(R.id.btn_attach).setOnClickListener {
            delivered = true
            onPicked(adapter.data.toList())
            dismiss()
        }
    }

    override fun onDestroy() {
        if (!delivered) onPicked(null)
        super.onDestroy()
    }
}
