/*
 * Describes the adventures table: the full create statement used when the table is built new, plus
 * versioned alter/update pairs that add later columns to an existing table. It also picks the
 * localized name column from a locale's language code. The constructor registers the migration
 * steps. getCreateStatement already lists every column those steps add, so a newly built table and
 * an upgraded one end up with the same columns.
 */
package sollerix.lib.database;

import sollerix.lib.Shared;
import sollerix.lib.db.lib.TableSchema;
import sollerix.lib.utils.LocaleDefaults;

import java.util.Locale;

public class AdventuresTable extends TableSchema {
    /**
     * Each migration is a pair: an alter that adds a column, then an update that fills that column
     * on existing rows so they don't hold NULL. Each pair is tagged with the number passed first,
     * ranging here from 3 to 28.
     */
    public AdventuresTable() {
        super("adventures");
        super.addStatement(3, "alter table adventures add column subregion_gr TEXT");
        // The tag 3, 8 and 9 updates set every row without a NULL filter. The column was just
        // added, so no row has a value for it yet.
        super.addStatement(3, "update adventures set subregion_gr = \"\"");
        super.addStatement(3, "alter table adventures add column subregion_en TEXT");
        super.addStatement(3, "update adventures set subregion_en = \"\"");
        super.addStatement(8, "alter table adventures add column favorite NUMBER");
        super.addStatement(8, "update adventures set favorite = 0");
        super.addStatement(9, "alter table adventures add column children NUMBER");
        super.addStatement(9, "update adventures set children = 0");
        super.addStatement(9, "alter table adventures add column coast NUMBER");
        super.addStatement(9, "update adventures set coast = 0");
        super.addStatement(9, "alter table adventures add column swim NUMBER");
        super.addStatement(9, "update adventures set swim = 0");
        // From tag 14 on, the fill is limited to rows where the column IS NULL. Rows that already
        // have a value keep it. New app_type values default to 1, while the other numeric columns
        // default to 0.
        super.addStatement(14, "alter table adventures add column app_type NUMBER");
        super.addStatement(14, "update adventures set app_type = 1 where app_type IS NULL");
        super.addStatement(17, "alter table adventures add column app_id NUMBER");
        super.addStatement(17, "update adventures set app_id = 0 where app_id IS NULL");
        super.addStatement(28, "alter table adventures add column sort_id NUMBER");
        super.addStatement(28, "update adventures set sort_id = 0 where sort_id IS NULL");
    }

    /**
     * Only the language code "el" maps to the name_gr column. Any other language, for example "fr"
     * or "de", falls back to name_en.
     */
    public static String languageNameColumn(Locale locale) {
        if (locale.getLanguage().equals("el")) {
            return "name_gr";
        }
        return "name_en";
    }

    /**
     * Resolves the column through the default locale from LocaleDefaults, so the result changes if
     * that default changes.
     */
    public static String getNameColumn() {
        return languageNameColumn(LocaleDefaults.getDefaultLocale());
    }

    public static void checkSharedState() {
        boolean supportsRegions = Shared.AppConfig.isSupportsRegion();
        if (!supportsRegions) {
        }
    }

    /**
     * The column text is appended to the prefix from getTablePrefix. The trailing columns
     * subregion_gr through sort_id match the ones the constructor's migrations add.
     */
    @Override
    public String getCreateStatement() {
        StringBuilder sqlBuilder = new StringBuilder(super.getTablePrefix())
                .append("tn_id NUMBER, ")
                .append("type TEXT, ")
                .append("date NUMBER, ")
                .append("name_gr TEXT, ")
                .append("descr_gr TEXT, ")
                .append("name_en TEXT, ")
                .append("descr_en TEXT, ")
                .append("web_path TEXT, ")
                .append("author TEXT, ")
                .append("assistance NUMBER, ")
                .append("difficulty NUMBER, ")
                .append("scenic_value NUMBER, ")
                .append("length NUMBER, ")
                .append("ascent_time NUMBER, ")
                .append("descent_time NUMBER, ")
                .append("marker TEXT, ")
                .append("ascent NUMBER, ")
                .append("descent NUMBER, ")
                .append("maxelev NUMBER, ")
                .append("minelev NUMBER, ")
                .append("link_logo TEXT, ")
                .append("link_ref TEXT, ")
                .append("connections NUMBER, ")
                .append("elev_zones TEXT, ")
                .append("cat_length TEXT, ")
                .append("bbox TEXT, ")
                .append("center_lat NUMBER, ")
                .append("center_lon NUMBER, ")
                .append("visible NUMBER, ")
                .append("last_update NUMBER, ")
                .append("photo_update NUMBER, ")
                .append("subregion_gr TEXT, ")
                .append("subregion_en TEXT, ")
                .append("favorite NUMBER, ")
                .append("children NUMBER, ")
                .append("coast NUMBER, ")
                .append("swim NUMBER, ")
                .append("app_type NUMBER, ")
                .append("app_id NUMBER, ")
                .append("sort_id NUMBER );")
                ;
        return sqlBuilder.toString();
    }
}
