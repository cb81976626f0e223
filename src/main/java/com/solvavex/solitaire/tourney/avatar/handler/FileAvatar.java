package com.solvavex.solitaire.tourney.avatar.handler;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.solvavex.android.util.FileUtil;
import com.solvavex.solitaire.models.Player;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

import net.zenvevik.android.utils.Logger;

/**
 * An opponent's picture from a downloaded avatar package, kept in the avatars folder as
 * <facebook_id>.jpg. Without that file it shows the default opponent drawable.
 */
public class FileAvatar extends BaseAvatar {

    public FileAvatar(Player player, Context context, ProfileSize size) {
        super(player, context, size);
    }

    public Density getDensity() {
        return Density.get(getContext());
    }

    private File getFile() {
        return new File(FileUtil.getInternalDirAvatars(getContext()), player.getFacebookId() + ".jpg");
    }

    /**
     * Keeps a freshly unzipped image as this player's picture. Returns false when the file is not
     * an image or cannot be moved.
     */
    public boolean processNewAvatarImage(File image) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Logger.e("not an image " + image.getAbsolutePath());
            return false;
        }
        File target = getFile();
        if (target.exists()) {
            target.delete();
        }
        return image.renameTo(target);
    }

    @Override
    public boolean hasAvatar() {
        return getFile().exists();
    }

    @Override
    public Drawable getDrawable() {
        if (hasAvatar()) {
            Drawable drawable = Drawable.createFromPath(getFile().getAbsolutePath());
            if (drawable != null) {
                return drawable;
            }
        }
        return getDefaultDrawable();
    }

    @Override
    public void load(ImageView imageView, Callback callback) {
        if (hasAvatar()) {
            Picasso.with(getContext()).load(getFile()).placeholder(getDefaultDrawable()).into(imageView, callback);
        } else {
            super.load(imageView, callback);
        }
    }
}
