/*
 * Checks through FileAvatar that an opponent gets a picture only from a file that decodes as an
 * image. The picture is stored under the opponent's Facebook id, whatever the source file is
 * named. AvatarHelper picks FileAvatar or BaseAvatar by the opponent's hasAvatar flag.
 */
package com.solvavex.solitaire.tourney.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.solvavex.android.util.FileUtil;
import com.solvavex.solitaire.models.Player;
import com.solvavex.solitaire.tourney.avatar.handler.BaseAvatar;
import com.solvavex.solitaire.tourney.avatar.handler.FileAvatar;
import com.solvavex.solitaire.tourney.avatar.handler.IAvatar;
import com.solvavex.solitaire.worldtour.WorldTourTestBase;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Which picture an opponent gets, and which unzipped files become pictures. */
public class AvatarRulesTest extends WorldTourTestBase {

    @Test
    public void onlyAnImageBecomesAnOpponentsPictureAndWithoutOneTheDefaultShows() throws Exception {
        Player opponent = new Player();
        opponent.setFacebookId("100099");
        opponent.setHasAvatar(true);
        FileAvatar avatar = new FileAvatar(opponent, context(), IAvatar.ProfileSize.small);
        // With hasAvatar set, the helper hands out a FileAvatar even though no file exists yet.
        assertEquals(FileAvatar.class, AvatarHelper.getHandler(opponent, context(), IAvatar.ProfileSize.small).getClass());
        assertFalse(avatar.hasAvatar());

        File dir = Files.createTempDirectory("unzipped").toFile();
        File text = new File(dir, "100099.jpg");
        Files.write(text.toPath(), "not a picture".getBytes());
        // A text file is rejected even though its name ends in .jpg, and no picture results.
        assertFalse(avatar.processNewAvatarImage(text));
        assertFalse(avatar.hasAvatar());

        File image = new File(dir, "100099b.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 8×8 JPEG, the smallest kind of input that is accepted.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertTrue(avatar.processNewAvatarImage(image));
        assertTrue(new File(FileUtil.getInternalDirAvatars(context()), "100099.jpg").isFile());
        assertTrue(avatar.hasAvatar());

        opponent.setHasAvatar(false);  // an opponent the database has no picture for
        assertEquals(BaseAvatar.class, AvatarHelper.getHandler(opponent, context(), IAvatar.ProfileSize.small).getClass());
    }
}
