/*
 * Shows a dialog that names and stores a bookmark for a given URL. The name is appended to a Paper
 * list under "bookmarks", and the URL is stored as a preference whose key is that name. The list
 * therefore supplies the names, and each name looks up its URL.
 */
package browser.vpnbrowser_powerappsstudio.dialogs;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import browser.vpnbrowser_powerappsstudio.AppData;
import browser.vpnbrowser_powerappsstudio.R;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAddDialog {
    public void showAddBookmarkDialog(AppCompatActivity activity, String url) {
        final Dialog dialog = new Dialog(activity);


        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_bookmarkadd);

        final EditText nameInput = dialog.findViewById(R.id.name);

        final TextView hintText = dialog.findViewById(R.id.hint);

        Button saveButton = dialog.findViewById(R.id.save);



        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only an empty field is rejected, so a name made of spaces passes. On rejection
                // the dialog stays open and shows a hint.
                if (nameInput.getText().toString().length() > 0){


                    // Reads the current list, or an empty one when none is stored, so the first
                    // bookmark starts a new list.
                    List<String > bookmarkedList = Paper.book().read("bookmarks", new ArrayList());

                    // A name already present is added to the list again, and its preference entry
                    // below is overwritten with the new URL.
                    bookmarkedList.add(nameInput.getText().toString());

                    Paper.book().write("bookmarks",bookmarkedList);

                    AppData.setPreference(activity,nameInput.getText().toString(),url);
                    dialog.dismiss();

                    Toast.makeText(activity, "Saved", Toast.LENGTH_SHORT).show();

                }else {
                    hintText.setText("Cannot save empty name");
                    AppData.giveFeedback(activity);
                }
            }
        });

        dialog.show();





    }


}
