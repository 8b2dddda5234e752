/*
 * Declares plain holder types for data from several video sources (Filmix, Zona, Moonwalk), for
 * playlists and for comments; they carry public fields and no logic. Apart from Comments and its
 * CommentArray, every nested type is a non-static inner class, so code that constructs one
 * directly needs an instance of the enclosing class.
 */
package ru.talrolor.kino.hd.Helpers;

import java.util.List;

public class Arrays {
    public class Filmix {
        public class FilmixSearch {
            public class Message {
                public String title;
                public String id;
                public String link;
                public String poster;
                public String original_name;
                public String year;
                public String categories;
                public String last_serie;
            }

            /**
             * A search result wraps a list of Message entries alongside a type string and a field
             * string.
             */
            public class FilmixResult {
                public String type;
                public List<Message> message;
                public String field;
            }
        }

        /**
         * Nested three levels: FilmixPlayers holds a Message, which holds Translations, whose pl
         * string is the only value.
         */
        public class FilmixPages {
            public class Translations {
                public String pl;
            }

            public class Message {
                public Translations translations;
            }

            public class FilmixPlayers {
                public Message message;
            }
        }
    }

    /**
     * ZonaLink, ZonaService, NewZonaData, ZonaEpisode, ZonaFiles and ZonaSerial are the outermost
     * wrappers; the other Zona types are their parts.
     */
    public class Zona {
        public class Item {
            public String name_id;
            public String name_rus;
            public int id;
            public String year;
            public boolean serial;
            public String cover;
        }

        public class ZonaService {
            public List<Item> items;
        }

        public class Doc {
            public int mobi_link_id;
            public String name_original;
            public String name_id;
            public boolean serial;
            public String year;
        }

        public class Response {
            public int numFound;
            public List<Doc> docs;
            public int start;
        }

        public class ZonaLink {
            public Response response;
        }

        public class Episode {
            public class Item {
                public String title;
                public String episode;
                public String season;
                public String episode_key;
                public String release_date;
                public int mobi_link_id;
            }

            /**
             * Matches the {"items":[...]} text that AnyHelper.ZonaHelper.GetRightEpisodes builds,
             * whose array entries map to Episode.Item.
             */
            public class ZonaEpisode {
                public List<Item> items;
            }
        }

        public class ZonaFiles {
            public String lqUrl;
            public List<String> images;
            public String url;
        }

        /**
         * A second Doc/Response pair beside Zona.Doc and Zona.Response. Zona.Doc keeps year as a
         * String, while this Doc keeps it as an int and adds an id, so the two are not
         * interchangeable.
         */
        public class NewArrays {
            public class Doc {
                public int id;
                public String name_id;
                public String name_original;
                public boolean serial;
                public int mobi_link_id;
                public int year;
            }

            public class Response {
                public int numFound;
                public List<Doc> docs;
            }

            public class NewZonaData {
                public Response response;
            }
        }

        /**
         * current and count are primitive ints, so a value never set stays 0 rather than null.
         */
        public class Seasons {
            public int current;
            public int count;
        }

        public class ZonaSerial {
            public Seasons seasons;
        }
    }

    /**
     * Mainfest wraps Mans, which holds four manifest strings, one for each format named in its
     * fields.
     */
    public class Moonwalk {
        public class Mans {
            public String manifest_m3u8;
            public String manifest_f4m;
            public String manifest_mp4;
            public String manifest_dash;
        }

        public class Mainfest {
            public Mans mans;
        }
    }

    /**
     * Two-level playlist: each Playlist has a file and a comment and may hold a list of Playlist2
     * entries. Those entries have the same two fields but no further nesting, and RootObject holds
     * the top-level list.
     */
    public class Playlist {
        public String file;
        public List<Playlist2> playlist;
        public String comment;
    }

    public class Playlist2 {
        public String file;
        public String comment;
    }

    public class RootObject {
        public List<Playlist> playlist;
    }

    /**
     * These are the only static nested types, so CommentArray can be created with new from any
     * code; CommentsHelper.GetJS reads it through the getters.
     */
    public static class Comments {
        public static class CommentArray {
            public String user;
            public String text;
            public String star;

            public CommentArray(String User, String Text, String Star) {
                this.user = User;
                this.text = Text;
                this.star = Star;
            }

            public String getUser() {
                return user;
            }

            public void setUser(String user) {
                this.user = user;
            }

            public String getText() {
                return text;
            }

            public void setText(String text) {
                this.text = text;
            }

            public String getStar() {
                return star;
            }

            public void setStar(String star) {
                this.star = star;
            }
        }
    }

    /**
     * Founded pairs a found flag with a single Result, whereas MWSearch below returns a list of Re
     * entries that carry only iframe_url.
     */
    public class MoonwalkSearch {
        public class Result {
            public String title;
            public String iframe_url;
            public String title_orig;
            public String translator;
            public String kinopoisk_id;
            public String world_art_id;
            public String added_at;
            public boolean camrip;
        }

        public class Founded {
            public boolean founded;
            public Result result;
        }
    }

    public class MWSearch {
        public class MWResult {
            public List<Re> res;
        }

        public class Re {
            public String iframe_url;
        }
    }
}
