/*
 * Adds a "created" column to the labels table and seeds it from each row's last_updated value, all
 * within one transaction on that table. The steps run in a fixed order: open, begin, add the
 * column with default 0, select only the id and last_updated columns, rewrite each row, close the
 * cursor, commit, and end the transaction whatever happened. Any exception, including a labels
 * table that is not an ExtendableTable, makes upgrade log the error and return false.
 */
package app.maintenance;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.ExtendableTable;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.LogUtils;

import java.io.IOException;

public class AddCreatedColumnToLabelsUpgrader implements FeatureUpgrader {

	private final Labels labels;

	/**
	 * Uses the controller's labels; the second constructor lets a caller pass its own instead.
	 */
	public AddCreatedColumnToLabelsUpgrader() {
		this(Controller.getInstance().getLabels());
	}

	public AddCreatedColumnToLabelsUpgrader(Labels labels) {
		this.labels = labels;
	}

	private static String createdErrorMessage() {
		return "Error adding 'created' column to database.";
	}

	@Override
	public boolean upgrade() {
		try {
			ExtendableTable labelsTable = (ExtendableTable) labels.getLabelsTable();

			labelsTable.open();
			labelsTable.beginTransaction();

			try {
				labelsTable.addColumnWithDefault("created", "long", "0");

				FilterCriteria filterCriteria = labelsTable.newCriteria();
				filterCriteria.setColumns(new String[]{"_id", "last_updated"});

				// set created = updated
				RecordCursor cur = labelsTable.select(filterCriteria);
				try {
				while(cur != null && cur.hasMoreElements()) {
					StorageRecord rec = cur.nextElement();
					// Builds a fresh record that holds only the row's key plus the created value
					// set below, rather than reusing the selected row.
					StorageRecord recToUpdate = labelsTable.newRecordWithKey(rec.getKey());

					// A row with last_updated 1500 gets created 1500; 0L is passed to getLong as
					// its default argument.
					recToUpdate.setValue(recToUpdate.getFieldIndex("created"),
							rec.getLong(rec.getFieldIndex("last_updated"), 0L)
						);
					labelsTable.updateNotify(recToUpdate, false);
				}
				} finally {
					if (cur != null) {
						cur.close();
					}
				}
				// Reached only when the column add and every row update succeeded. An exception
				// skips the commit but still runs endTransaction below.
				labelsTable.commitTransaction();
			}
			finally {
				// An IOException from ending the transaction is swallowed, so it neither changes
				// the result nor replaces an exception already propagating from the try block.
				try{
					labelsTable.endTransaction();
				}catch(IOException ex) {
					// No action
				}
			}
		} catch (Exception e) {
			LogUtils.error("AddCreatedColumnToLabelsUpgrader", AddCreatedColumnToLabelsUpgrader::createdErrorMessage, e);
			return false;
		}
		return true;
	}

}
