/*
 * Lists every stored recording, lets the user tick several for batch deletion, or opens one in a
 * detail panel to rename or delete it. Records come from RecordStore into the records list, which
 * the adapter displays together with selectedPositions; that list is owned here, and its size is
 * read whenever the adapter reports a selection change. selectedIndex tracks the record open in
 * the detail panel and is -1 when none is open. Deletes and renames run from managed dialogs
 * numbered 1 to 4: a delete removes the file under recordsDir, then the database row, then reloads
 * the list; a rename moves the file and then updates the row.
 */
package com.torridex.audiorecorder;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dialog.DialogFactory;

public class RecordListActivity extends Activity
                          implements AdapterView.OnItemClickListener, RecordingListAdapter.OnSelectionChangedListener, RecordDetailView.Callback {

    private ListView listView;
	private LinearLayout headerView;
	private boolean destroyed = false;
	/**
	 * Opened read-write in initViews and closed in onDestroy; every delete and rename goes through
	 * it.
	 */
	private RecordStore recordStore = null;

    private Button backButton = null;
	private TextView countText = null;
	private TextView titleText = null;
    private Button deleteButton = null;
    private ImageView selectAllButton = null;
    
    /**
     * Mirrors the select-all box; it is flipped on each press and cleared by reloadRecords.
     */
    private boolean allSelected = false;
    /**
     * Indexes into records, so the header row is not counted; the adapter is handed this same list
     * object in its constructor and in setData.
     */
    private List<Integer> selectedPositions = null;
    /**
     * Null until the rename dialog is first built; fillRenameField does nothing while it is null.
     */
    private EditText nameEdit = null;
    
    private RecordingListAdapter adapter = null;
    /**
     * Ends with a slash, so a file name is appended directly to form a path.
     */
    private String recordsDir = null;

    private RecordDetailView detailView = null;
    /**
     * The list the adapter displays; reloadRecords clears it and replaces it with a fresh query
     * result after each delete.
     */
    private List<RecordingInfo> records;

    /**
     * Index into records of the item open in the detail panel, or -1; the rename and delete
     * dialogs do nothing while it is negative.
     */
    private int selectedIndex = -1;
    

    /**
     * Built once for dialog id 1 with an empty message; onPrepareDialog writes the current
     * selected count into it before each showing.
     */
    private Dialog createDeleteSelectedDialog() {

    	final DialogFactory.DialogBuilder builder = new DialogFactory.DialogBuilder(this);

        builder.setMessageText("");
    	builder.setStyle(0)
    		.setNegativeButton(R.string.generic_cancel, null)
    		.setPositiveButton( R.string.generic_delete, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// The positions index the current records list, which is not touched until
					// reloadRecords runs after the loop, so each lookup returns the record that
					// was ticked.
					for (int i = 0; i < selectedPositions.size(); i++) {

						int position = selectedPositions.get(i);

						RecordingInfo record = records.get(position);

						String filePath = recordsDir + record.getFileName();

						File recordFile = new File(filePath);

						// The row is dropped when the file was deleted or was already missing; if
						// the file exists and cannot be deleted, the row stays so the list still
						// shows it.
						if ((recordFile.exists() && recordFile.delete()) || ! recordFile.exists()) {

							recordStore.delete(record.getId());
						}
					}

					// Reloading also clears selectedPositions and the select-all state; the detail
					// panel is closed because the record it showed may be gone.
					reloadRecords();
					detailView.reset();
					detailView.setVisibility(View.GONE);
					selectedIndex = -1;
				}
			});

        return builder.create();
    }
    
    /**
     * Dialog id 2 deletes the record open in the detail panel, using the same file-then-row rule
     * as the batch delete.
     */
    private Dialog createDeleteDialog() {
    	
    	final DialogFactory.DialogBuilder builder = new DialogFactory.DialogBuilder(this);

    	builder.setMessageResource(R.string.recording_list_dialog_delete_title)
    		.setStyle(0)
    		.setNegativeButton(R.string.generic_cancel, null)
    		.setPositiveButton( R.string.generic_delete, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

                	if (selectedIndex >= 0) {

						RecordingInfo record = records.get(selectedIndex);

						String filePath = recordsDir + record.getFileName();

						File recordFile = new File(filePath);

						if ((recordFile.exists() && recordFile.delete()) || ! recordFile.exists()) {

							recordStore.delete(record.getId());
						}
                		
                		// The panel is reset and hidden before reloadRecords, which sets
                		// selectedIndex back to -1.
                		detailView.reset();
                		detailView.setVisibility(View.GONE);

                		reloadRecords();
                	}
				}
			});

        return builder.create();
    }

	/**
	 * Dialog id 3. It is created only once, so nameEdit is bound here, and fillRenameField also
	 * runs from onPrepareDialog to refresh the text for whichever record is selected at each
	 * showing.
	 */
	private Dialog createRenameDialog() {
    	
        RelativeLayout view  = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dialog_rename, null);

        nameEdit = (EditText) view.findViewById(R.id.dialog_new_name_edit);
    	
    	fillRenameField();

    	final DialogFactory.DialogBuilder builder = new DialogFactory.DialogBuilder(this);
    	
    	builder.setView(view)
    		.setStyle(0)
    		.setNegativeButton(R.string.generic_cancel, null)
    		.setPositiveButton( R.string.generic_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
                	if (selectedIndex < 0) {
                		return;
                	}
                	
                	// The user edits only the base name, and ".mp3" is appended: typing "talk"
                	// gives "talk.mp3", while a typed extension stays part of the base name.
                	String fileNewBasename = nameEdit.getText().toString();
    				
                	if (TextUtils.isEmpty(fileNewBasename)) {
                		return;
                	}
                	
    				RecordingInfo record = records.get(selectedIndex);
    				
                	String fileNewName = fileNewBasename + ".mp3";
                	
                	// The comparison ignores case, so renaming "Talk.mp3" to "talk" counts as no
                	// change and nothing happens.
                	if (fileNewName.equalsIgnoreCase(record.getFileName())) {
                		return;
                	}

                	String newPath = recordsDir + fileNewName;
            		File fileNew = new File(newPath);
                	
        			// An existing target is never overwritten; the user is warned and the dialog
        			// is shown again.
        			if (fileNew.exists()) {
            			Toast.makeText(RecordListActivity.this, R.string.rename_same_title, Toast.LENGTH_SHORT).show();
            			// Posted, so that it comes after the dismiss that follows this click.
            			detailView.post(new Runnable() {
            				public void run() { showDialog(3); }
            			});
                		return;
        			}
        			
            		String oldPath = recordsDir + record.getFileName();
            		
            		File fileOld = new File(oldPath);
            		
            		// The panel is reset before the file moves; setRecord below reloads it from
            		// whichever name the record holds after the attempt.
            		detailView.reset();
            		
                    if (fileOld.renameTo(fileNew)) {

                    	// The database and the in-memory record are updated only after the file
                    	// rename succeeds; if the row keeps the old name, the file moves back.
                    	if (recordStore.rename(record.getId(), fileNewName)) {
                    		record.setFileName(fileNewName);
                    	} else {
                    		fileNew.renameTo(fileOld);
                    		Toast.makeText(RecordListActivity.this, R.string.rename_failed_message, Toast.LENGTH_SHORT).show();
                    	}
                    } else {
                    	// The file keeps its old name, and the detail view loads it again below.
                    	Toast.makeText(RecordListActivity.this, R.string.rename_failed_message, Toast.LENGTH_SHORT).show();
                    }

                        // It`s necessary for updating detail view:
                   		try {
							detailView.setRecord(record);
						} catch (Exception e) {
	                        Toast.makeText(RecordListActivity.this, R.string.cannot_update_record_message, Toast.LENGTH_SHORT).show();
						}
				}
			});

        return builder.create();
    }

    /**
     * Dialog id 4 shows a fixed message with a single OK button that does nothing else.
     */
    private Dialog createInfoDialog() {
    	
    	final DialogFactory.DialogBuilder builder = new DialogFactory.DialogBuilder(this);
    	
        builder.setMessageResource(R.string.recording_list_selected_no_message)
        		.setStyle(0)
        			.setNegativeButton(R.string.generic_ok, null);

        return builder.create();
    }
    
    /**
     * Runs once from onCreate after setContentView, because every findViewById here depends on
     * that layout. It loads the records before the adapter and title are built, so the list and
     * the count agree.
     */
    private void initViews() {
    	
    	headerView = (LinearLayout) getLayoutInflater().inflate(R.layout.list_header, null);
    	
        destroyed = false;

        selectedIndex = -1;

        selectedPositions = new ArrayList<>();

        selectedPositions.clear();

        // Recordings live in a subfolder of the directory given by FormatUtils; the trailing slash
        // lets file names be appended directly.
        recordsDir = FormatUtils.getRecordsDirectory(this) + "AllVoiceRecords/";

        recordStore = new RecordStore(this, true);
        
        records = recordStore.loadAll();

        this.backButton = (Button) findViewById(R.id.title_back_button);
        
        this.backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        this.deleteButton = (Button) findViewById(R.id.title_end_button);
        
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// With nothing ticked the button does nothing, so dialog 1 never asks to delete
				// zero records.
				if (selectedPositions.size() > 0) {
					showDialog(1);
				}
			}
		});

		this.selectAllButton = (ImageView) findViewById(R.id.title_start_button);
		selectAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Toggling an empty list is ignored, so the box and the count cannot claim a
				// selection of nothing.
				if (records == null || records.size() == 0) {
					return;
				}
				
				// The drawable is chosen from the state before the flip: when all records were
				// selected, the box now shows unchecked.
				selectAllButton.setBackgroundResource(allSelected ? R.drawable.listview_control_unchecked : R.drawable.listview_control_checked);
	    		
				allSelected = ! allSelected;
				
				if (null != adapter) {
					adapter.selectAll(allSelected);
				}

				// The count is set directly to all records or to zero rather than read from
				// selectedPositions.
				updateDeleteButton(allSelected ? records.size() : 0);
			}
		});

        countText = (TextView) findViewById(R.id.title_subtitle_textview);
        titleText = (TextView) findViewById(R.id.title_main_textview);
        
    	listView = (ListView) findViewById(R.id.record_list_listView);

        this.detailView = (RecordDetailView) findViewById(R.id.record_detail_view);
        this.detailView.setCallback(this);

        // Cleared so that fillRenameField skips its work until createRenameDialog binds a field.
        nameEdit = null;

        final String title = String.format(getString(R.string.recording_list_title_text), records.size());
        
        countText.setText(title);

        adapter = new RecordingListAdapter(this, this, records, selectedPositions);
        
        // The header is added before setAdapter, which older Android versions require; its
        // presence is why onItemClick subtracts getHeaderViewsCount.
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        
        View divider = headerView.findViewById(R.id.free_spaceUpperDivider);
        
        divider.setVisibility(View.GONE);
        
        updateDeleteButton(0);
    }

    /**
     * Labels the delete button with a count: with three records ticked, the label is the
     * generic_delete text followed by " (3)".
     */
    private void updateDeleteButton(int selectedCount) {

    	String delete = getString(R.string.generic_delete);
    	
    	deleteButton.setText(delete + " (" + selectedCount + ")");
    }
    
	/**
	 * Replaces records with a fresh query result and hands it, with the emptied selectedPositions,
	 * to the adapter. It also resets the title count, the select-all box, the delete count and
	 * selectedIndex, and is called after every delete.
	 */
	private void reloadRecords() {
    	
        if (records != null) {
            records.clear();
            records = null;
        }

        records = recordStore.loadAll();

        // Cleared before setData, because positions from the old list would point at different
        // records in the new one.
        this.selectedPositions.clear();

        if (adapter != null) {
        	
        	adapter.setData(records, selectedPositions);
        }

        String title = String.format(getString(R.string.recording_list_title_text), records.size());
        
        countText.setText(title);

        allSelected = false;
        
		selectAllButton.setBackgroundResource(R.drawable.listview_control_unchecked);

		updateDeleteButton(0);

        selectedIndex = -1;
    }
    
    /**
     * Puts the selected file's name without its last extension into the edit field: "a.b.mp3"
     * becomes "a.b", and a name without a dot is used whole.
     */
    private void fillRenameField() {
    	
    	if (nameEdit == null) {
    		return;
		}
		
    	if (selectedIndex < 0) {
    		return;
    	}

    	RecordingInfo record = records.get(selectedIndex);

		String fileName = record.getFileName();
		
		String fileBasename = null;
		
		int dotPosition = fileName.lastIndexOf('.');
		
		if (dotPosition >= 0) {
			fileBasename = fileName.substring(0, dotPosition);
		} else {
			fileBasename = fileName;
		}
		
		nameEdit.setText(fileBasename);
    }
    

	/**
	 * Called by the detail panel; it is ignored when no record is open there.
	 */
	@Override
	public void onRename() {
    	if (selectedIndex >= 0) {
    		showDialog(3);
    	}
	}

	/**
	 * Invoked through the adapter's selection listener; it reads the current size of the shared
	 * list, so the button count follows it.
	 */
	@Override
	public void onSelectionChanged() {
		updateDeleteButton(selectedPositions.size());
	}

	/**
	 * Called by the detail panel; dialog 2 opens only when a record is open there.
	 */
	@Override
	public void onDelete() {
    	if (selectedIndex >= 0) {
    		showDialog(2);
    	}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.list_activity_main);
        
        initViews();
    }

	/**
	 * Managed-dialog factory: Android calls it once per id and reuses the result, which is why
	 * per-showing text is set in onPrepareDialog. An unknown id returns null.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
    	
    	Dialog dialog = null;
    	
    	switch (id) {
	    	case 1:
	    		dialog = createDeleteSelectedDialog();
	    		break;
	    	case 2:
	    		dialog = createDeleteDialog();
	    		break;
	    	case 3:
	    		dialog = createRenameDialog();
	    		break;
	    	case 4:
	    		dialog = createInfoDialog();
	    		break;
    	}
    	
    	return dialog;
    }
    
    /**
     * Releases the detail panel and the adapter, drops the lists and view references, and finally
     * closes the database.
     */
    @Override
    protected void onDestroy() {
    	
        destroyed = true;

        if (this.detailView != null) {
            this.detailView.release();
            this.detailView =  null;
        }
        
        if (adapter != null) {
			adapter.release();
			adapter = null;
		}
        
        if (records != null) {
			records.clear();
			records = null;
		}
        
        if (this.selectedPositions != null) {
        	this.selectedPositions.clear();
        	this.selectedPositions = null;
        }
        
        this.countText = null;
        this.titleText = null;
        this.selectAllButton = null;
        this.backButton = null;
        this.deleteButton = null;
        
        this.listView = null;
        
        this.nameEdit = null;

        if (recordStore != null) {

            recordStore.close(); 
            
            recordStore = null;
        }
        
        super.onDestroy();
    }
    
    /**
     * Maps a list row to a record and opens it in the detail panel. With one header, row 0 is the
     * header and is ignored, and row 3 maps to records index 2.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		if (records == null) {
			return;
		}

        if (listView.getHeaderViewsCount() > 0) {
            if (position <= listView.getHeaderViewsCount() - 1) {
                return;
            }
        }

        if (listView.getHeaderViewsCount() > 0) {
            position -= listView.getHeaderViewsCount();
        }

        final RecordingInfo record = records.get(position);

        // selectedIndex and the highlight change only if setRecord succeeds; on failure the
        // previous selection stays and a toast is shown.
        try {
			detailView.setRecord(record);

			if (detailView.getVisibility() == View.GONE) {
				detailView.setVisibility(View.VISIBLE);
			}

			selectedIndex = position;

			adapter.setSelectedPosition(position);

		} catch (Exception e) {
			
            Toast.makeText(this, R.string.cannot_update_record_message, Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * Back first closes an open detail panel, clears the adapter highlight and consumes the key;
     * only when the panel is hidden does Back reach the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (detailView.getVisibility() == View.VISIBLE) {

				detailView.reset();
				detailView.setVisibility(View.GONE);

				adapter.setSelectedPosition(-1);

				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
    
    @Override
    protected void onPause() {
    	
    	super.onPause();
    }

	/**
	 * Runs before every showing of a managed dialog, so it refreshes what onCreateDialog built
	 * once.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {

    	switch (id) {
	    	case 1:
			{
				// Uses the number of records ticked at this moment, since the dialog was built
				// with an empty message.
				String msg = String.format(getString(R.string.delete_selected_records_message), selectedPositions.size());

		        ((DialogFactory)dialog).setMessage(msg);
			}
	    		break;
	    	case 3:
	    		// Refills the name field, because the same dialog instance is shown for whichever
	    		// record is now selected.
	    		fillRenameField();
	    		break;
    	}
    	
    	super.onPrepareDialog(id, dialog);
    }
    
    @Override
    protected void onResume() {
    	
    	super.onResume();
    }
}
