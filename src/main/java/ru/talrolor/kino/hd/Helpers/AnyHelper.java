/*
 * Reshapes Zona data and picks request headers. RightFilmName trims a title. GetRightEpisodes
 * turns an episodes response keyed by object names into a JSON array under "items", the shape of
 * Arrays.Zona.Episode.ZonaEpisode. RNDUserAgent draws a random user-agent from a resource array.
 * No state is kept between calls.
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.Context;

import java.util.Random;

import ru.talrolor.kino.hd.R;

public class AnyHelper {

    public static class ZonaHelper {

        /**
         * The bracket cut runs first, so "Title (2010) / Alt" becomes "Title" and the slash check
         * then finds nothing. A null title throws inside the try and is returned as null.
         */
        public static String RightFilmName(String FilmName) {

            try {
                if (FilmName.contains("(")) {
                    int index = FilmName.indexOf("("); // Получаем index '('
                    FilmName = FilmName.substring(0, index).trim(); // Отрезаем всё, что идет после
                }
                if (FilmName.contains("/")) {

                    int index = FilmName.indexOf("/");
                    FilmName = FilmName.substring(0, index).trim();

                }
            } catch (Exception exception) {

            }
            return FilmName;
        }

        public static String GetRightEpisodes(String Episodes) {
            int startIndex, endIndex;
            String remains;
            String singleEpisode = "";
            String JSON = "";

            // Throws StringIndexOutOfBoundsException if either marker is absent, since indexOf
            // then gives -1. Example: {"items":{"1":{"title":"A"},"2":{"title":"B"}},"count":2}
            // becomes {"items":[{"title":"A"},{"title":"B"}]}.
            startIndex = Episodes.indexOf("{\"items\":{");
            remains = Episodes.substring(startIndex);

            endIndex = remains.indexOf(",\"count\":");
            remains.substring(endIndex);

            remains = remains.substring(0,endIndex);
            endIndex = remains.length();

            while (remains.contains("{\"title\"")) {
                startIndex = remains.indexOf("{\"title\"");
                // Получаем нормальный эпизод
                singleEpisode = remains.substring(startIndex);

                // Episode objects must be flat, because each one ends at its first closing brace.
                // The remains string keeps that brace, so the next search starts after it.
                endIndex = singleEpisode.indexOf("}");
                // Оставшаяся часть с данными
                remains = singleEpisode.substring(endIndex);
                // Добавлем } т.к. она отрезается предыдущей
                singleEpisode = singleEpisode.substring(0,endIndex) + "}";

                // Если JSON пустой то создаём
                if (JSON.length() == 0){
                    JSON = singleEpisode;
                }else { // Если есть эпизод то добавляем за запятой
                    JSON = JSON + "," + singleEpisode;
                }
            }

            return "{\"items\":[" + JSON + "]}";
        }
    }


    public static String RNDUserAgent(Context context) {
        String[] UserAgents;
        UserAgents = context.getResources().getStringArray(R.array.user_agents);
        Random rnd = new Random();
        // An empty resource array makes nextInt(0) throw IllegalArgumentException.
        String RND_User_Agent = UserAgents[ rnd.nextInt(UserAgents.length) ];

        return RND_User_Agent;
    }
}
