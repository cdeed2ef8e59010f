/*
 * Robolectric tests with native graphics for the chat SDK's screens. Each test first builds chat
 * content directly through ChatService and the binder SDK's item and property calls. It then signs
 * in, opens the chat from the rooms list and follows the intent the chat starts into
 * MXStackActivity. Finally it checks what the SDK screens show and what they write back to the
 * SDK. Helpers walk view trees by type or trailing text, build a stack activity from the last
 * started intent, and create SDK items from key and value pairs. The server is started once and
 * shared. After each test the feature is off and settings are cleared, so every test signs in
 * again through openChat.
 */
package com.belrazo.binder.ui;

import static com.evrizo.mobile.android.ui.fragments.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.ui.app.PdfViewFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.files.FileInfoFragment;
import com.belrazo.binder.ui.imagepicker.ChoosePhotosActivityIntentWrapper;
import com.belrazo.binder.ui.imagepicker.MultiImagePickerActivity;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pageview.PageGroupFragment;
import com.belrazo.binder.ui.transactionlist.TransListFragment;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.sdk.common.impl.ChatService;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;
import com.evrizo.mobile.android.ui.fragments.RoomsFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import app.chat.settings.BelrazoHelper;

/**
 * The chat SDK's own screens, reached as a user does: signed in with collaboration on, the
 * rooms open a chat, and the chat hands on to the SDK's screens in its stack activity.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatSdkScreensTest {
    /**
     * Must equal the user name and domain that openChat signs in with, so chats and items created
     * for this id appear in that user's rooms.
     */
    private static final String ME = "carl@example.org";
    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        // One server for all tests of the class.
        server = TelephonyServer.start();
    }

    @After
    public void restore() throws Exception {
        // Turns collaboration off and clears all settings, including the sign-in that openChat
        // stores, so no test inherits a signed-in state.
        server.feature("collaboration", false, null);
        AppSettings.getInstance().clearAll();
    }

    /**
     * Collects the root and each descendant that is an instance of the given type, depth-first
     * with parents before children. Index 0 is therefore the first such view in layout order,
     * which several tests rely on.
     */
    private static <T extends View> List<T> viewsOf(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(viewsOf(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /**
     * First TextView, in the same order, whose text ends with the given ending. Matching the
     * ending also finds a view that shows other text before the name, such as a sender or a
     * prefix.
     */
    private static TextView textEndingWith(View root, String end) {
        for (TextView view : viewsOf(root, TextView.class)) {
            if (view.getText().toString().endsWith(end)) return view;
        }
        return null;
    }

    /** Signs in, lets the account link, and opens the chat of this topic from the rooms. */
    private static MainFragmentActivity openChat(String chatId, String topic) throws Exception {
        // Turns collaboration on, registers the user and commits the sign-in settings before the
        // activity is built. It then waits for the account to link before the rooms are opened.
        server.feature("collaboration", true, null);
        server.addUser("carl", "example.org", "Carl Berg", "+3225550177");
        AppSettings settings = AppSettings.getInstance();
        settings.setPendingValue(AppSettings.SettingKey.ServerAddress, server.getAddress());
        settings.setPendingValue(AppSettings.SettingKey.Ticket, "ticket-carl");
        settings.setPendingValue(AppSettings.SettingKey.UserDomain, "example.org");
        settings.setPendingValue(AppSettings.SettingKey.UserName, "carl");
        settings.commitChanges();
        final MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        waitFor(BelrazoHelper.getInstance(EvrizoApplication.getInstance())::isLinked);
        shadowOf(main).clickMenuItem(R.id.menu_rooms);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RoomsFragment);
        final RecyclerView list = main.findViewById(R.id.rv_chat_list);
        // The chat's row appears asynchronously once the rooms list has loaded.
        waitFor(() -> textEndingWith(list, topic) != null);
        // The matched TextView sits somewhere inside a row. The loop below climbs parents until it
        // reaches the RecyclerView's direct child, which is the row that takes the click.
        View row = textEndingWith(list, topic);
        while (row.getParent() != list) row = (View) row.getParent();
        row.performClick();
        // The chat counts as open when the container's fragment carries this chatId in its
        // arguments. Null arguments or another chat's id keep the wait going.
        waitFor(() -> {
            Bundle args = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getArguments();
            return args != null && chatId.equals(args.getString("chatId"));
        });
        return main;
    }

    /** The SDK screen the chat started, in its stack activity. */
    private static Fragment startedSdkScreen(android.app.Activity main) throws Exception {
        // Takes the next intent that the given activity started and checks that it targets
        // MXStackActivity. It builds that activity from the intent and waits until its
        // layout_stack container holds a fragment, then returns that fragment. Each call uses up
        // one started intent, so it must follow the action that started the screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MXStackActivity.class.getName(), intent.getComponent().getClassName());
        final MXStackActivity stack = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        waitFor(() -> stack.getSupportFragmentManager().findFragmentById(com.belrazo.sdk.R.id.layout_stack) != null);
        return stack.getSupportFragmentManager().findFragmentById(com.belrazo.sdk.R.id.layout_stack);
    }

    /** A chat of this topic into which the user saved a red picture, plan.png. */
    private static String chatWithPicture(String topic) throws Exception {
        // Registers the user in the chat service before any chat is created for that user.
        ChatService.get().addUser(ME, null, "Carl", "Berg", null);
        final String chatId = ChatService.get().createGroupChat(ME, topic).getId();
        File png = File.createTempFile("plan", ".png");
        // A 40 by 30 RGB image filled with 0xFF0000, pure red, so the page's centre pixel can
        // later be compared with Color.RED.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) image.setRGB(x, y, 0xFF0000);
        ImageIO.write(image, "png", png);
        // The temp file is deleted right after saveFile, and the assertion fails if the delete did
        // not succeed.
        ChatService.get().saveFile(ME, chatId, "plan.png", png.getPath());
        assertTrue(png.delete());
        return chatId;
    }

    /** A picture saved into the chat opens, from its line in the feed, as a page showing it. */
    @Test
    public void aFileOfTheChatOpensAsItsPage() throws Exception {
        final String chatId = chatWithPicture("Floor plans");
        MainFragmentActivity main = openChat(chatId, "Floor plans");
        View chat = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        // The file's line appears in the feed asynchronously.
        waitFor(() -> textEndingWith(chat, "plan.png") != null);
        textEndingWith(chat, "plan.png").performClick();

        Fragment screen = startedSdkScreen(main);
        // A picture file opens as a PageFragment.
        assertTrue(screen instanceof PageFragment);
        final View page = screen.getView().findViewById(com.belrazo.core.R.id.annotation_view);
        // Waits for layout first, because centre builds a bitmap of the view's size and
        // Bitmap.createBitmap rejects a zero width. The short-circuit && keeps centre from running
        // until the width is positive.
        waitFor(() -> page.getWidth() > 0 && centre(page) == Color.RED);
    }

    /**
     * A long press on the file shows the details of its flow: a comment typed there is added to
     * the page and listed, and the page's switch makes the flow a to-do.
     */
    @Test
    public void aFilesFlowTakesCommentsAndBecomesAToDo() throws Exception {
        final String chatId = chatWithPicture("Site visit");
        MainFragmentActivity main = openChat(chatId, "Site visit");
        View chat = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        waitFor(() -> textEndingWith(chat, "plan.png") != null);
        // A long press, not a tap, leads to the details of the file's flow.
        textEndingWith(chat, "plan.png").performLongClick();

        Fragment screen = startedSdkScreen(main);
        final View details = screen.getView();
        waitFor(() -> textEndingWith(details, "plan.png") != null);
        // The first EditText of the details screen is the comment input.
        viewsOf(details, android.widget.EditText.class).get(0).setText("Check the door sizes");
        // Clicks every button whose label is exactly Send.
        for (Button button : viewsOf(details, Button.class)) {
            if ("Send".contentEquals(button.getText())) button.performClick();
        }
        waitFor(() -> textEndingWith(details, "Check the door sizes") != null);
        // Reads back the first page of the chat and its page_comments list. Exactly one comment
        // must exist, and its text must be the one typed.
        String pageId = SdkFactory.getBinderSdk().getPropertyStringArrayValue(chatId, "", "pages").get(0);
        List<String> comments = SdkFactory.getBinderSdk().getPropertyStringArrayValue(chatId, pageId, "page_comments");
        assertEquals(1, comments.size());
        assertEquals("Check the door sizes", SdkFactory.getBinderSdk().getPropertyStringValue(chatId, comments.get(0), "text"));

        // The details fragment gets the flow's id as its flowId argument.
        String flowId = screen.getArguments().getString("flowId");
        // flow_is_todo starts false. The first BrandingSwitch in the details turns it true,
        // checked right after the click with no wait.
        assertTrue(!SdkFactory.getBinderSdk().getPropertyBoolValue(chatId, flowId, "flow_is_todo"));
        viewsOf(details, com.belrazo.binder.ui.branding.widget.BrandingSwitch.class).get(0).performClick();
        assertTrue(SdkFactory.getBinderSdk().getPropertyBoolValue(chatId, flowId, "flow_is_todo"));
    }

    /**
     * The page's Sign action makes its file the signature file, which the user signs now (the
     * binder core marks it being signed) until Done on the sign action bar.
     */
    @Test
    public void aChatsPageIsSignedFromItsSignAction() throws Exception {
        final String chatId = chatWithPicture("Lease");
        MainFragmentActivity main = openChat(chatId, "Lease");
        View chat = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        waitFor(() -> textEndingWith(chat, "plan.png") != null);
        textEndingWith(chat, "plan.png").performClick();

        Fragment screen = startedSdkScreen(main);
        // Clicks the Sign menu item on the stack activity that hosts the page.
        shadowOf(screen.requireActivity()).clickMenuItem(com.belrazo.sdk.R.id.menu_sign);
        // The chat's first file is the picture saved above. Its is_signing flag is checked
        // synchronously, then btn_right_text on the sign bar clears it.
        String fileId = SdkFactory.getBinderSdk().getPropertyStringArrayValue(chatId, "", "files").get(0);
        assertTrue(SdkFactory.getBinderSdk().getPropertyBoolValue(chatId, fileId, "is_signing"));
        screen.getView().findViewById(com.belrazo.sdk.R.id.btn_right_text).performClick();
        assertTrue(!SdkFactory.getBinderSdk().getPropertyBoolValue(chatId, fileId, "is_signing"));
    }

    /** A PDF file of the chat opens, from its line in the feed, in the PDF viewer with its pages. */
    @Test
    public void aPdfFileOfTheChatOpensInThePdfViewer() throws Exception {
        ChatService.get().addUser(ME, null, "Carl", "Berg", null);
        final String chatId = ChatService.get().createGroupChat(ME, "Contracts").getId();
        File pdf = File.createTempFile("offer", ".pdf");
        // A PDF written by hand with a catalog and a page tree of two pages, each 200 by 100
        // points. It is encoded as ISO-8859-1 so each character becomes exactly one byte.
        Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n"
                + "2 0 obj <</Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 200 100]>> endobj\n"
                + "3 0 obj <</Type /Page /Parent 2 0 R>> endobj\n4 0 obj <</Type /Page /Parent 2 0 R>> endobj\n"
                + "trailer <</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
        ChatService.get().saveFile(ME, chatId, "offer.pdf", pdf.getPath());
        MainFragmentActivity main = openChat(chatId, "Contracts");
        View chat = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        waitFor(() -> textEndingWith(chat, "offer.pdf") != null);
        textEndingWith(chat, "offer.pdf").performClick();

        Fragment screen = startedSdkScreen(main);
        // A PDF file opens as a PdfViewFragment. The viewer must not be finishing after it opens,
        // and the file name must appear somewhere in its window.
        assertTrue(screen instanceof PdfViewFragment);
        assertTrue(!screen.requireActivity().isFinishing());
        assertTrue(textEndingWith(screen.requireActivity().getWindow().getDecorView(), "offer.pdf") != null);
    }

    /**
     * Draws the view into an ARGB bitmap of its current size and returns the pixel at the integer
     * middle, for example (50, 25) for a 100 by 50 view. A zero width or height makes createBitmap
     * throw.
     */
    private static int centre(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /**
     * Builds a property map from alternating keys and values and creates the item in the named
     * list under the given parent, returning the new item's id. For example, ("title", "Approve
     * budget", "status", 10L) gives title → Approve budget and status → 10. An empty parent places
     * the item at the chat's top level. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException when the last key is read.
     */
    private static String item(String chatId, String parent, String list, Object... properties) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < properties.length; i += 2) map.put((String) properties[i], properties[i + 1]);
        return SdkFactory.getBinderSdk().createItem(chatId, parent, list, map);
    }

    /**
     * Titles of all adapter items in adapter order, not only the visible rows; each item must be a
     * BinderTransaction or the cast fails.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((com.belrazo.binder.model.entity.BinderTransaction) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /**
     * The chat's transactions list those whose open step is the user's, newest first; one the
     * server completes leaves the list.
     */
    @Test
    public void theChatsTransactionsListTheUsersOpenOnesNewestFirst() throws Exception {
        ChatService.get().addUser(ME, null, "Carl", "Berg", null);
        final String chatId = ChatService.get().createGroupChat(ME, "Purchases").getId();
        // Two user items of the chat; steps name their assignee by these item ids, not by the user
        // id string.
        String me = item(chatId, "", "users", "user_id", ME);
        String bob = item(chatId, "", "users", "user_id", "bob@example.org");
        // Three transactions, all with status 10 and updated_time 100, 200 and 300. Approve
        // budget's only step is the signed-in user's. Sign contract's first step is the other
        // user's and already carries that user's action log, so its open step is the signed-in
        // user's second one. Review offer's only step is the other user's. The expected list is
        // therefore Sign contract (200) before Approve budget (100), without Review offer.
        String budget = item(chatId, "", "transactions", "title", "Approve budget", "status", 10L, "updated_time", 100L);
        item(chatId, budget, "steps", "assignee", me, "order_number", 1L);
        String contract = item(chatId, "", "transactions", "title", "Sign contract", "status", 10L, "updated_time", 200L);
        String bobsStep = item(chatId, contract, "steps", "assignee", bob, "order_number", 1L);
        item(chatId, bobsStep, "action_logs", "actor", bob);
        item(chatId, contract, "steps", "assignee", me, "order_number", 2L);
        String review = item(chatId, "", "transactions", "title", "Review offer", "status", 10L, "updated_time", 300L);
        item(chatId, review, "steps", "assignee", bob, "order_number", 1L);

        MainFragmentActivity main = openChat(chatId, "Purchases");
        View chat = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        for (Button button : viewsOf(chat, Button.class)) {
            // Opens the transactions screen by clicking each button whose label equals the SDK's
            // Title_Transactions string.
            if (button.getText().toString().equals(main.getString(com.belrazo.sdk.R.string.Title_Transactions))) button.performClick();
        }
        Fragment screen = startedSdkScreen(main);
        assertTrue(screen instanceof TransListFragment);
        final ListView list = screen.getView().findViewById(android.R.id.list);
        waitFor(() -> titles(list).equals(List.of("Sign contract", "Approve budget")));

        // Status 40 on Sign contract stands for the server completing it; the list must then keep
        // only Approve budget.
        SdkFactory.getBinderSdk().setProperty(chatId, contract, "status", 40L);
        waitFor(() -> titles(list).equals(List.of("Approve budget")));
    }

    /** The device's photos as the MediaStore lists them: the one picture in photo. */
    public static class DevicePhotos extends ContentProvider {
        /**
         * Set by the test before the provider is registered and read on every query; if it is
         * still null, query throws a NullPointerException.
         */
        static File photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the uri, projection, selection and sort order. Every query returns one row, with
         * _id 1 and the photo's path as _data.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data"});
            cursor.addRow(new Object[]{1L, photo.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * Writes are not served: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * The chat's own "Photos" add-file entry opens the photo picker, which lists the device's
     * photos; the photo ticked there is saved into the chat and shows in its feed. With the org's
     * "Show_Add_File" tag 0 the entry is gone.
     */
    @Test
    public void aPhotoPickedFromTheChatsPhotosEntryIsSavedIntoTheChat() throws Exception {
        ChatService.get().addUser(ME, null, "Carl", "Berg", null);
        final String chatId = ChatService.get().createGroupChat(ME, "Renovation").getId();
        DevicePhotos.photo = File.createTempFile("kitchen", ".png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", DevicePhotos.photo);
        // Registers DevicePhotos under the MediaStore authority, so the picker's queries for
        // device images reach it.
        Robolectric.setupContentProvider(DevicePhotos.class, MediaStore.AUTHORITY);
        // Grants the media-images permission to the app before the chat is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        MainFragmentActivity main = openChat(chatId, "Renovation");
        final String photos = main.getString(com.belrazo.sdk.R.string.photos);
        final View chat = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        // The chat's Photos entry is found by the SDK's photos string at the end of a TextView. It
        // is clicked without waiting, so it must already be shown.
        textEndingWith(chat, photos).performClick();

        // The picker is started for a result, so the test builds it from the recorded intent and
        // later hands its answer back.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MultiImagePickerActivity.class.getName(), started.intent.getComponent().getClassName());
        MultiImagePickerActivity picker = Robolectric.buildActivity(MultiImagePickerActivity.class, started.intent).setup().get();
        final GridView grid = picker.findViewById(com.belrazo.sdk.R.id.gridView);
        waitFor(() -> grid.getChildCount() == 1);
        // Ticks the only photo: position 0, id 1, the _id the provider returned.
        grid.performItemClick(grid.getChildAt(0), 0, 1L);
        picker.findViewById(com.belrazo.sdk.R.id.buttonOk).performClick();
        assertTrue(picker.isFinishing());
        // receiveResult hands the picker's result code and intent to the main activity as the
        // answer to the recorded request.
        shadowOf(main).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor(() -> textEndingWith(chat, DevicePhotos.photo.getName()) != null);

        // Places the user in an org whose Show_Add_File tag is "0"; a second openChat must then
        // show no Photos entry.
        SdkFactory.getBinderSdk().setProperty(ME, "", "org_id", "org-carl");
        item("org-carl", "", "tags", "name", "Show_Add_File", "value", "0");
        View plain = openChat(chatId, "Renovation").getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertTrue(textEndingWith(plain, photos) == null);
        // Clears the org id again so the user is back outside any org.
        SdkFactory.getBinderSdk().setProperty(ME, "", "org_id", "");
    }

    /**
     * The page's Pages action lists the pages of its file, and the one picked there is shown in
     * the pager; its File info action shows the file's details.
     */
    @Test
    public void aFilesPagesAndInfoOpenFromItsPage() throws Exception {
        final String chatId = chatWithPicture("Drawings");
        // saveFile made the file and its first page. The second page is created here as page_type
        // 1 of the same file and reuses the first page's background_path.
        String fileId = SdkFactory.getBinderSdk().getPropertyStringArrayValue(chatId, "", "files").get(0);
        String firstPage = SdkFactory.getBinderSdk().getPropertyStringArrayValue(chatId, fileId, "pages").get(0);
        final String secondPage = item(chatId, fileId, "pages", "page_type", 1L, "file", fileId,
                "background_path", SdkFactory.getBinderSdk().getPropertyStringValue(chatId, firstPage, "background_path"));
        MainFragmentActivity main = openChat(chatId, "Drawings");
        View chat = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        waitFor(() -> textEndingWith(chat, "plan.png") != null);
        textEndingWith(chat, "plan.png").performClick();

        // Keeps the page screen's stack activity, since the page picker and file info are started
        // from it.
        final MXStackActivity stack = (MXStackActivity) startedSdkScreen(main).requireActivity();
        shadowOf(stack).clickMenuItem(com.belrazo.sdk.R.id.menu_pages);
        // The pages screen opens in a further stack activity, so its intent is taken from this
        // stack rather than from the main screen.
        Fragment pages = startedSdkScreen(stack);
        assertTrue(pages instanceof PageGroupFragment);
        final RecyclerView grid = viewsOf(pages.getView(), RecyclerView.class).get(0);
        // Two rows, one per page. The first thumbnail must be loaded before the second page is
        // picked.
        waitFor(() -> grid.getChildCount() == 2);
        final android.widget.ImageView thumbnail = grid.getChildAt(0).findViewById(com.belrazo.sdk.R.id.iv_thumbnail);
        waitFor(() -> thumbnail.getDrawable() != null);
        grid.getChildAt(1).performClick();
        // Picking a page finishes the pages screen. The first stack's PageFragment must then show
        // that second page.
        assertTrue(pages.requireActivity().isFinishing());
        waitFor(() -> secondPage.equals(((PageFragment) stack.getSupportFragmentManager()
                .findFragmentById(com.belrazo.sdk.R.id.layout_stack)).getPage().getId()));

        shadowOf(stack).clickMenuItem(com.belrazo.sdk.R.id.menu_file_info);
        // File info also opens in a further stack activity started from the page's stack.
        Fragment info = startedSdkScreen(stack);
        assertTrue(info instanceof FileInfoFragment);
        assertTrue(textEndingWith(info.getView(), "plan.png") != null);
    }

    /**
     * The details of a file's flow that is a to-do list the tasks of its checklist; ticking one
     * marks it completed in the binder core.
     */
    @Test
    public void aToDosChecklistShowsInItsFlowsDetailsAndTicksItsTasks() throws Exception {
        final String chatId = chatWithPicture("Moving in");
        // The chat's first flow, made when the picture was saved. A checklist with two tasks is
        // attached and set as its last_checklist, and the flow is marked a to-do before the chat
        // opens.
        String flowId = SdkFactory.getBinderSdk().getPropertyStringArrayValue(chatId, "", "flows").get(0);
        String checklist = item(chatId, flowId, "checklists");
        String doors = item(chatId, checklist, "tasks", "name", "Measure the doors");
        item(chatId, checklist, "tasks", "name", "Order the boxes");
        SdkFactory.getBinderSdk().setProperty(chatId, flowId, "last_checklist", checklist);
        SdkFactory.getBinderSdk().setProperty(chatId, flowId, "flow_is_todo", true);
        MainFragmentActivity main = openChat(chatId, "Moving in");
        View chat = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        waitFor(() -> textEndingWith(chat, "plan.png") != null);
        textEndingWith(chat, "plan.png").performLongClick();

        final View details = startedSdkScreen(main).getView();
        waitFor(() -> textEndingWith(details, "Measure the doors") != null && textEndingWith(details, "Order the boxes") != null);
        // The first CheckBox in layout order belongs to Measure the doors; its is_completed is
        // checked right after the click.
        viewsOf(details, android.widget.CheckBox.class).get(0).performClick();
        assertTrue(SdkFactory.getBinderSdk().getPropertyBoolValue(chatId, doors, "is_completed"));
    }

    /**
     * The page's Image action places a picture picked in the photo picker on the page, and the
     * edit bar's Done saves it as an element of the page.
     */
    @Test
    public void aPicturePickedForAPageIsSavedOnIt() throws Exception {
        final String chatId = chatWithPicture("Layout");
        MainFragmentActivity main = openChat(chatId, "Layout");
        View chat = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        waitFor(() -> textEndingWith(chat, "plan.png") != null);
        textEndingWith(chat, "plan.png").performClick();

        Fragment screen = startedSdkScreen(main);
        // menu_add_image on the page's activity starts the photo picker for a result.
        shadowOf(screen.requireActivity()).clickMenuItem(com.belrazo.sdk.R.id.menu_add_image);
        ShadowActivity.IntentForResult started = shadowOf(screen.requireActivity()).getNextStartedActivityForResult();
        assertEquals(MultiImagePickerActivity.class.getName(), started.intent.getComponent().getClassName());
        // The test does not run the picker; it builds the picker's answer as a wrapper over an
        // empty intent carrying one asset path, returned with RESULT_OK.
        ChoosePhotosActivityIntentWrapper picked = new ChoosePhotosActivityIntentWrapper(new Intent());
        picked.setAssetPathList(List.of("/sdcard/DCIM/stamp.png"));
        shadowOf(screen.requireActivity()).receiveResult(started.intent, Activity.RESULT_OK, picked.getIntent());
        // btn_right_text is the edit bar's Done. The element is written asynchronously, so the
        // page's elements list is polled until it holds exactly one entry.
        screen.getView().findViewById(com.belrazo.sdk.R.id.btn_right_text).performClick();
        final String pageId = SdkFactory.getBinderSdk().getPropertyStringArrayValue(chatId, "", "pages").get(0);
        waitFor(() -> SdkFactory.getBinderSdk().getPropertyStringArrayValue(chatId, pageId, "elements").size() == 1);
        String element = SdkFactory.getBinderSdk().getPropertyStringArrayValue(chatId, pageId, "elements").get(0);
        // The element's svg_tag must mention the picked file name.
        assertTrue(SdkFactory.getBinderSdk().getPropertyStringValue(chatId, element, "svg_tag").contains("stamp.png"));
    }
}
