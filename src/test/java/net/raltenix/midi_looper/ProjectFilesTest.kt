/*
 * Runs project file actions from MainActivity with storage permissions granted. It saves through
 * the save screen, loads by tapping a row in the projects list, and renames, moves and deletes a
 * file through the dialogs the projects screen opens. Each step clicks a view or calls
 * onItemClick, then calls AppHost.run. It then checks the files in the directory from
 * MainActivityInitUtils.getAppDir, or the project the activity holds.
 */
package net.raltenix.midi_looper

import android.Manifest
import android.app.Dialog
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import java.io.File
import net.raltenix.files_dialogs.DeleteFileDialogFragment
import net.raltenix.files_dialogs.MoveFileDialogFragment
import net.raltenix.files_dialogs.RenameFileDialogFragment
import net.raltenix.midi_looper.adapters.ProjectsAdapter
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.MainActivityInitUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Saving a project, opening it again, and renaming, moving and deleting a project file, as a user does. */
@RunWith(RobolectricTestRunner::class)
class ProjectFilesTest {

    private fun start(): MainActivity {
        val activity = AppHost.mainActivity()
        // Both storage permissions are granted before any file screen opens.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return activity
    }

    /**
     * Returns the view of an attached fragment by tag; the !! fails the test if the fragment is
     * missing.
     */
    private fun screen(activity: MainActivity, tag: String): View =
        activity.supportFragmentManager.findFragmentByTag(tag)!!.requireView()

    /**
     * The cast fails if the tag names a fragment that is not a DialogFragment.
     */
    private fun dialog(activity: MainActivity, tag: String): Dialog =
        (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireDialog()

    @Test
    fun savedProjectOpensAgainWithItsChanges() {
        val activity = start()
        val project = activity.midiProject!!
        project.bpm = 123f
        // Puts a note with value 36 at tick 24 of pattern 0, 0, which is checked after reloading.
        project.addNote(0, 0, 0, 24, 9, 36, 100, 30)
        FragmentsUtils.showSaveProjectFragment(activity)
        AppHost.run(300)
        val save = screen(activity, SaveProjectFragment.TAG)
        val fileName = save.findViewById<EditText>(R.id.fileNameEditText)
        // An empty name is refused and nothing is saved.
        fileName.setText("")
        save.findViewById<View>(R.id.saveButton).performClick()
        // The refused save leaves an error on the name field.
        assertNotNull(fileName.error)
        fileName.setText("song")
        save.findViewById<View>(R.id.saveButton).performClick()
        AppHost.run(300)
        // The typed name "song" is saved with the .sfdr extension added.
        val file = File(MainActivityInitUtils.getAppDir(activity), "song.sfdr")
        assertTrue(file.exists())

        // Changed after saving and never saved, so loading the file must bring back 123.
        project.bpm = 60f
        FragmentsUtils.showProjectsFragment(activity)
        AppHost.run(300)
        AppHost.tapRow(screen(activity, ProjectsFragment.TAG).findViewById(R.id.filesRecyclerView), "song.sfdr")
        val loaded = activity.midiProject!!
        // Loading replaces the activity's project with a new object rather than changing the old
        // one.
        assertNotSame(project, loaded)
        assertEquals(123f, loaded.bpm)
        assertEquals(36, loaded.getPattern(0, 0)!!.getTick(24)!!.notesOn[0].value)
    }

    @Test
    fun projectFileIsRenamedMovedAndDeleted() {
        val activity = start()
        val dir = MainActivityInitUtils.getAppDir(activity)!!
        val sub = File(dir, "sub").apply { mkdir() }
        // Written straight to disk rather than saved through the app; the actions below only
        // rename, move and delete it.
        val file = File(dir, "a.sfdr").apply { writeText("{}") }
        FragmentsUtils.showProjectsFragment(activity)
        AppHost.run(300)
        val projects = activity.supportFragmentManager.findFragmentByTag(ProjectsFragment.TAG) as ProjectsFragment

        // onItemClick with a null view and an action constant opens the matching dialog, found
        // next by its tag.
        projects.onItemClick(null, file.path, ProjectsAdapter.ACTION_RENAME)
        AppHost.run(200)
        val rename = dialog(activity, RenameFileDialogFragment.TAG)
        rename.findViewById<EditText>(R.id.fileNameEditText).setText("b.sfdr")
        rename.findViewById<View>(R.id.renameButton).performClick()
        AppHost.run(200)
        val renamed = File(dir, "b.sfdr")
        assertTrue(renamed.exists())
        assertFalse(file.exists())

        projects.onItemClick(null, renamed.path, ProjectsAdapter.ACTION_MOVE)
        AppHost.run(200)
        val move = dialog(activity, MoveFileDialogFragment.TAG)
        // Tapping the sub row picks the target folder before the move button is pressed.
        AppHost.tapRow(move.findViewById(R.id.filesRecyclerView), "sub")
        move.findViewById<View>(R.id.moveButton).performClick()
        AppHost.run(200)
        val moved = File(sub, "b.sfdr")
        assertTrue(moved.exists())
        assertFalse(renamed.exists())

        projects.onItemClick(null, moved.path, ProjectsAdapter.ACTION_DELETE)
        AppHost.run(200)
        dialog(activity, DeleteFileDialogFragment.TAG).findViewById<View>(R.id.deleteButton).performClick()
        AppHost.run(200)
        assertFalse(moved.exists())
    }
}
