package net.melladex.android;

import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.melladex.mobile.PhoneFiles;

import org.json.JSONArray;
import org.json.JSONObject;

// the folders the user has picked with SAF, served as a store: browsed, read,
// written, renamed and removed by path under /saf/<key>/. the folder a path
// points at is always found from the persisted tree Uri.
final class PhoneStore implements PhoneFiles {

    static final String AUTHORITY = "com.android.externalstorage.documents";
    static final String ROOT = "/saf/";

    private final Context context;

    PhoneStore(Context context) {
        // The application context is kept, so the store never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    static boolean accepts(Uri tree) {
        return tree != null && AUTHORITY.equals(tree.getAuthority());
    }

    // a picked folder's node key: short, and the same for the same Uri.
    static String keyOf(Uri tree) {
        // The hash of the full Uri string is printed as 8 hex digits, and a negative hash prints
        // in its unsigned 32-bit form, so the key is always exactly 8 characters; two Uris with
        // the same hash share a key, and resolve then takes the first match.
        return String.format(java.util.Locale.ROOT, "%08x", tree.toString().hashCode());
    }

    // the folders the user currently holds with both read and write access.
    List<Place> places() {
        java.util.List<Place> out = new java.util.ArrayList<>();
        for (android.content.UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
            // Only grants with both read and write access from the external storage provider
            // count; any other grant is skipped.
            if (p.isReadPermission() && p.isWritePermission() && accepts(p.getUri())) out.add(new Place(p.getUri()));
        }
        return out;
    }

    // one picked folder, as the phone shows it: a node on the mesh.
    static final class Place {
        final Uri tree;
        final String path;
        final String name;
        // the folder's location inside its storage, from the tree id
        final String sub;
        Place(Uri tree) {
            this.tree = tree;
            this.path = ROOT + keyOf(tree);
            String id = DocumentsContract.getTreeDocumentId(tree);
            // a tree id is usually "storage:folder"
            this.sub = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
            int slash = sub.lastIndexOf('/');
            this.name = sub.isEmpty() ? id : (slash < 0 ? sub : sub.substring(slash + 1));
        }
    }

    private static final class Doc {
        final Uri tree;
        final String id;
        Doc(Uri tree, String id) { this.tree = tree; this.id = id; }
        Uri uri() { return DocumentsContract.buildDocumentUriUsingTree(tree, id); }
    }

    // a /saf/ path, resolved to the picked folder's tree and the document id
    // under it.
    private Doc resolve(String path) throws java.io.FileNotFoundException {
        if (path == null || !path.startsWith(ROOT)) {
            throw new java.io.FileNotFoundException("not a picked folder path: " + path);
        }
        String rest = path.substring(ROOT.length());
        int slash = rest.indexOf('/');
        // "/saf/1a2b3c4d/DCIM/a.jpg" gives key "1a2b3c4d" and sub "DCIM/a.jpg"; "/saf/1a2b3c4d"
        // and "/saf/1a2b3c4d/" both give an empty sub, meaning the picked folder itself.
        String key = slash < 0 ? rest : rest.substring(0, slash);
        String sub = slash < 0 ? "" : rest.substring(slash + 1);
        // The persisted grants are read fresh on every call, so a folder whose permission was
        // released stops resolving at once; the first place whose path matches wins.
        for (Place p : places()) {
            if (!p.path.equals(ROOT + key)) continue;
            String root = DocumentsContract.getTreeDocumentId(p.tree);
            if (sub.isEmpty()) return new Doc(p.tree, root);
            // no slash after a storage root id that ends in ':'
            String joined = root.endsWith(":") ? root + sub : root + "/" + sub;
            // Root "primary:DCIM" with sub "x/a.jpg" gives "primary:DCIM/x/a.jpg", and root
            // "primary:" with sub "DCIM" gives "primary:DCIM".
            return new Doc(p.tree, joined);
        }
        throw new java.io.FileNotFoundException("this folder is no longer picked: " + path);
    }

    /**
     * Null means the document is not there or could not be queried, and the callers below use it
     * as "does not exist".
     */
    private String mimeOf(Doc d) {
        try (Cursor c = context.getContentResolver().query(
                d.uri(), new String[]{ DocumentsContract.Document.COLUMN_MIME_TYPE }, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception e) { /* gone */ }
        return null;
    }

    Uri uriOf(String path) throws java.io.FileNotFoundException {
        return resolve(path).uri();
    }

    @Override public String list(String path) throws Exception {
        Doc dir = resolve(path);
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(dir.tree, dir.id);
        org.json.JSONArray entries = new org.json.JSONArray();
        try (Cursor c = context.getContentResolver().query(children,
                new String[]{
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE,
                        DocumentsContract.Document.COLUMN_SIZE,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED },
                null, null, null)) {
            while (c != null && c.moveToNext()) {
                String name = c.getString(0);
                boolean isDirectory = DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(1));
                entries.put(new org.json.JSONObject()
                        .put("name", name)
                        .put("dir", isDirectory)
                        .put("size", isDirectory || c.isNull(2) ? 0L : c.getLong(2))
                        .put("mtime", c.isNull(3) ? 0L : c.getLong(3) / 1000)
                        .put("hidden", name != null && name.startsWith(".")));
            }
        }
        return new org.json.JSONObject().put("path", path).put("entries", entries).toString();
    }

    @Override public boolean isDir(String path) throws Exception {
        String mime = mimeOf(resolve(path));
        if (mime == null) throw new java.io.FileNotFoundException("not found: " + path);
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(mime);
    }

    @Override public void mkdir(String parent, String name) throws Exception {
        // an existing directory is not an error; a file of that name is
        String there = mimeOf(resolve(parent + "/" + name));
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(there)) return;
        if (there != null) throw new IOException("already there: " + name);
        Uri made = DocumentsContract.createDocument(context.getContentResolver(),
                resolve(parent).uri(), DocumentsContract.Document.MIME_TYPE_DIR, name);
        if (made == null) throw new java.io.FileNotFoundException("could not make " + name);
    }

    @Override public long openRead(String path) throws Exception {
        android.os.ParcelFileDescriptor pfd = context.getContentResolver()
                .openFileDescriptor(resolve(path).uri(), "r");
        if (pfd == null) throw new java.io.FileNotFoundException("could not open " + path);
        // The descriptor is detached, so the caller owns the raw fd and must close it.
        return pfd.detachFd();
    }

    @Override public long create(String path) throws Exception {
        // The path is split at its last '/', into the parent folder and the new file's display
        // name.
        int slash = path.lastIndexOf('/');
        String parent = path.substring(0, slash);
        String name = path.substring(slash + 1);
        // a new file only: an existing one is never overwritten
        if (mimeOf(resolve(path)) != null) throw new IOException("이미 있습니다: " + name);
        Uri made = DocumentsContract.createDocument(context.getContentResolver(),
                resolve(parent).uri(), mimeFor(name), name);
        if (made == null) throw new java.io.FileNotFoundException("could not make " + name);
        android.os.ParcelFileDescriptor pfd = context.getContentResolver()
                .openFileDescriptor(made, "w");
        if (pfd == null) throw new java.io.FileNotFoundException("could not open " + name);
        return pfd.detachFd();
    }

    @Override public void remove(String path) throws Exception {
        Doc doc = resolve(path);
        // deleting what is already gone is fine
        if (mimeOf(doc) == null) return;
        DocumentsContract.deleteDocument(context.getContentResolver(), doc.uri());
    }

    @Override public void rename(String path, String to) throws Exception {
        // "to" is passed as the new display name, not as a path.
        Uri renamed = DocumentsContract.renameDocument(context.getContentResolver(),
                resolve(path).uri(), to);
        if (renamed == null) throw new java.io.FileNotFoundException("could not rename " + path);
    }

    // the mime type for a new file, from its extension; unknown ones are
    // created as plain bytes.
    private static String mimeFor(String name) {
        int dot = name.lastIndexOf('.');
        // A leading dot or a trailing dot gives no extension, so ".nomedia" and "a." fall through
        // to plain bytes; "IMG.JPG" is looked up as "jpg".
        if (dot > 0 && dot < name.length() - 1) {
            String m = android.webkit.MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(java.util.Locale.ROOT));
            if (m != null) return m;
        }
        return "application/octet-stream";
    }
}
