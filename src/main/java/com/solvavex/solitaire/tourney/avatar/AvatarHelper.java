package com.solvavex.solitaire.tourney.avatar;

import android.content.Context;

import com.solvavex.solitaire.models.Player;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.tourney.avatar.handler.BaseAvatar;
import com.solvavex.solitaire.tourney.avatar.handler.FileAvatar;
import com.solvavex.solitaire.tourney.avatar.handler.IAvatar;
import com.solvavex.solitaire.tourney.avatar.handler.UserAvatarHandler;

/**
 * Picks the avatar for a player: the Facebook picture for a connected user, the downloaded image
 * for an opponent that has one, the default drawable otherwise.
 */
public class AvatarHelper {

    public static IAvatar getHandler(Player player, Context context, IAvatar.ProfileSize size) {
        if (player instanceof User) {
            if (((User) player).isFacebookConnected()) {
                return new UserAvatarHandler(player, context, size);
            }
        } else if (player != null && player.hasAvatar()) {
            return new FileAvatar(player, context, size);
        }
        return new BaseAvatar(player, context, size);
    }
}
