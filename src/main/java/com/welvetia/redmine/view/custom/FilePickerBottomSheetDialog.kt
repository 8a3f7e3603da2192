package com.welvetia.redmine.view.custom

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.welvetia.redmine.R
import com.welvetia.redmine.other.contract.SelectFileContract
import com.welvetia.redmine.view.adapter.AttachLocalFileAdapter

/**
 * Sheet for attaching files: "Choose files" opens the system picker, the picked files are shown,
 * and "Attach" hands their paths to onPicked (null when none were picked).
 */
class FilePickerBottomSheetDialog(private val onPicked: (List<String>?) -> Unit) : BottomSheetDialogFragment() {

    private val adapter = AttachLocalFileAdapter(ArrayList())

    private val selectFileContract = registerForActivityResult(SelectFileContract()) { paths ->
        adapter.addData(paths.filterNot { adapter.data.contains(it) })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.el_dialog_file_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = this@FilePickerBottomSheetDialog.adapter
        }
        view.findViewById<Button>(R.id.btn_pick_files).setOnClickListener { selectFileContract.launch(requireContext()) }
        view.findViewById<Button>(R.id.btn_attach_files).setOnClickListener {
            onPicked(adapter.data.toList().ifEmpty { null })
            dismiss()
        }
    }
}
