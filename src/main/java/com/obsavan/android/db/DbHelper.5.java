package com.obsavan.android.db;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;
import com.couchbase.lite.ArrayFunction;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Database;
import com.couchbase.lite.Expression;
import com.couchbase.lite.From;
import com.couchbase.lite.Function;
import com.couchbase.lite.Meta;
import com.couchbase.lite.Ordering;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.SelectResult;
import com.couchbase.lite.Where;
import com.obsavan.android.ObsaVan;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.Event;
import com.obsavan.android.models.Note;
import com.obsavan.android.utils.Navigation;
import com.obsavan.android.utils.Utilities;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DbHelper {

    /**
     * Both maps are handed back to callers as-is, so they use concurrent maps rather than plain
     * HashMaps.
     */
    Map<String,Pair<Integer,Integer>> categoriesCounts = new ConcurrentHashMap<>();
    Map<String,Integer> groupsCounts = new ConcurrentHashMap<>();
    private final SharedPreferences prefs = ObsaVan.getSharedPreferences();

    /**
     * Builds the category filter for search from the current navigation category, its children and
     * its grandchildren. Deeper levels are not included, and the same id may appear more than
     * once.
     */
    private Expression[] getCategoryExpressionForSearch() {
        List<Expression> expressions = new ArrayList<>();
        String category = Navigation.getCategory();
        expressions.add(Expression.string(category));
        List<Category> mChildCategories = getChildCategories(category);
        if(mChildCategories != null && !mChildCategories.isEmpty()){
            for (Category cat: mChildCategories) {
                expressions.add(Expression.string(cat.getId()));
                List<Category> mSubChildren = getChildCategories(cat.getId());
                if(mSubChildren != null && !mSubChildren.isEmpty()){
                    for (Category subCat: mSubChildren) {
                        expressions.add(Expression.string(subCat.getId()));
                    }
                }
            }
        }
        // The array length always equals the list size, so toArray fills this array rather than
        // allocating another.
        return expressions.toArray(new Expression[expressions.size()]);
    }

    public List<Note> getNotesByPattern(String pattern) {
        System.currentTimeMillis();

        int navigation = Navigation.getNavigation();
        // The pattern is lowercased once, and the title and content are lowercased inside the
        // query, so matching ignores case on both sides.
        pattern = pattern.toLowerCase();

        String search_type = prefs.getString("search_type", "and");
        boolean search_trash = prefs.getBoolean("search_trash", false);

        String[] keywords = pattern.split(",");

        Expression expression = Expression.property("type")
                .equalTo(Expression.string("note"));

        // Rows with navigation 4 keep only trashed notes. Any other navigation keeps only
        // untrashed notes unless "search_trash" is on, in which case the trashed flag is ignored.
        if(navigation == 4 || !search_trash) {
            expression = expression.and(Expression.property("trashed")
                    .equalTo(navigation == 4 ? Expression.booleanValue(true) : Expression.booleanValue(false)));
        }

        // Unlike trashed, archived is always constrained: archived notes match only when
        // navigation is 1, and only archived notes match then.
        expression = expression.and(Expression.property("archived")
                .equalTo(navigation == 1 ? Expression.booleanValue(true) : Expression.booleanValue(false)));

        if(navigation == 6) {
            expression = expression.and(Expression.property("category_id").in(getCategoryExpressionForSearch()));
        }

        if(navigation == 5) {
            expression = expression.and(Expression.property("category_id").isNullOrMissing());
        }

        if(Navigation.checkNavigation(2)){
            expression = expression.and(Expression.property("alarm")
                    .greaterThan(Expression.longValue(0)));
        }

        // Notes whose locked property is 1 never appear in search results.
        expression = expression.and(Expression.property("locked").notEqualTo(Expression.intValue(1)));

        // Create a set of patterns to match, ignoring empty strings and trimming whitespace
        Set<String> getPatterns2Match = new HashSet<>();
        // Keywords are trimmed and blanks dropped, so "a,, b " becomes {"a", "b"}. The set also
        // collapses repeated keywords.
        for (String keyword : keywords) {
            keyword = keyword.trim();
            if (!TextUtils.isEmpty(keyword)) {
                getPatterns2Match.add(keyword);
            }
        }
        // Compared case-insensitively. Any value other than "and" builds the OR query below, but
        // the filter loop further down adds results only for "and" or "or".
        if(search_type.equalsIgnoreCase("and")) {
            for (String s2Match : getPatterns2Match) {
                if (!TextUtils.isEmpty(s2Match)) {
                    getPatterns2Match.add(s2Match);
                    expression = expression.and(Function.lower(Expression.property("title")).like(Expression.string("%" + s2Match + "%"))
                                    .or(Function.lower(Expression.property("content")).like(Expression.string("%" + s2Match + "%")))
                    );
                }
            }
        } else {
            Expression orExpression = null;
            for (String keyword : getPatterns2Match) {
                if (!TextUtils.isEmpty(keyword)) {
                    getPatterns2Match.add(keyword);
                    if (orExpression == null) {
                        orExpression = Function.lower(Expression.property("title")).like(Expression.string("%" + keyword + "%"))
                                .or(Function.lower(Expression.property("content")).like(Expression.string("%" + keyword + "%")));
                    } else {
                        orExpression = orExpression.or(Function.lower(Expression.property("title")).like(Expression.string("%" + keyword + "%"))
                                .or(Function.lower(Expression.property("content")).like(Expression.string("%" + keyword + "%"))));
                    }
                }
            }
            // With no non-blank keywords there is no text condition, so the query returns every
            // note passing the state filters above.
            if(orExpression != null) {
                expression = expression.and(orExpression);
            }
        }
        Where query = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .where(expression);

        List<Note> mUnfiltered = getNotes(query, false, null, null);

        List<Note> mFiltered = new ArrayList<>();

        // The query's LIKE checks run on raw content, which may hold HTML, so each hit is checked
        // again here against plain text. A keyword that only matched inside markup is dropped.
        if(mUnfiltered != null) {
            for (Note n : mUnfiltered) {
                // A null title or content is never matched; the note survives only if the other
                // field matches.
                String title = n.getTitle() != null ? n.getTitle().toLowerCase() : null;
                String content = n.getContent() != null ? Utilities.htmlToSimpleText(n.getContent()).toLowerCase() : null;
                // In "and" mode, every keyword must appear in the title, or every keyword must
                // appear in the content. A note with one keyword in the title and another only in
                // the content passes the query but is dropped here.
                if(search_type.equalsIgnoreCase("and")) {

                    if(title != null && Utilities.containsAll(title, getPatterns2Match)) {
                        mFiltered.add(n);
                    } else if(content != null && Utilities.containsAll(content, getPatterns2Match)) {
                        mFiltered.add(n);
                    }
                } else if(search_type.equalsIgnoreCase("or")) {
                    if(title != null && Utilities.containsAny(title, getPatterns2Match)) {
                        mFiltered.add(n);
                    } else if(content != null && Utilities.containsAny(content, getPatterns2Match)) {
                        mFiltered.add(n);
                    }
                }
            }
        }

        return mFiltered;
    }

    public List<Note> getNotesWithReminder(boolean includePast) {

        Expression expression = Expression.property("type")
                .equalTo(Expression.string("note"))
                .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)))
                .and(Expression.property("archived").notEqualTo(Expression.intValue(1)));

        Expression timePred;
        Expression locationPred;

        // The upcoming-only case keeps alarms at or after the moment of the call, or location
        // reminders that have a latitude and have not fired. The other case keeps any nonzero
        // alarm or any location reminder, fired or not.
        if(!includePast) {
            timePred = Expression.property("alarm")
                    .greaterThanOrEqualTo(Expression.longValue(Calendar.getInstance().getTimeInMillis()));

            locationPred = Expression.property("location_reminder_latitude").notEqualTo(Expression.longValue(0))
                    .and(Expression.property("location_reminder_fired_at").equalTo(Expression.longValue(0)));

        } else {
            timePred = Expression.property("alarm").notEqualTo(Expression.longValue(0));

            locationPred = Expression.property("location_reminder_latitude").notEqualTo(Expression.longValue(0));

        }

        // A note matches on either a time reminder or a location reminder; it does not need both.
        expression = expression.and(timePred.or(locationPred));

        Where query = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .where(expression);

        return getNotes(query, true, null, null);
    }

    /**
     * This must stay in step with getNotesWithReminder, or the count and the list will disagree.
     */
    public int getNotesWithReminderCount(boolean includePast) {

        Expression expression = Expression.property("type")
                .equalTo(Expression.string("note"))
                .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)))
                .and(Expression.property("archived").notEqualTo(Expression.intValue(1)));

        Expression timePred;
        Expression locationPred;

        if(!includePast) {
            timePred = Expression.property("alarm")
                    .greaterThanOrEqualTo(Expression.longValue(Calendar.getInstance().getTimeInMillis()));

            locationPred = Expression.property("location_reminder_latitude").notEqualTo(Expression.longValue(0))
                    .and(Expression.property("location_reminder_fired_at").equalTo(Expression.longValue(0)));

        } else {
            timePred = Expression.property("alarm").notEqualTo(Expression.longValue(0));

            locationPred = Expression.property("location_reminder_latitude").notEqualTo(Expression.longValue(0));

        }

        expression = expression.and(timePred.or(locationPred));

        Where query = getCountSelectBuilder()
                .from(DataSource.database(getDatabase()))
                .where(expression);

        return getCountFromQuery(query);
    }

    public List<Event> getEventsBetweenDates(long start, long end) {
        return getEventsBetweenDates(start, end, false);
    }

    public List<Event> getEventsBetweenDates(long start, long end, boolean asc) {

        // between is inclusive, so the upper bound end - 1000 leaves out the last second. For
        // example, start 0 and end 86400000 accept event_start or event_end in [0, 86399000]. An
        // event matches if either its start or its end falls in that range.
        Expression expression = Expression.property("type")
                .equalTo(Expression.string("event"))
                .and(Expression.property("event_start").between(Expression.longValue(start), Expression.longValue(end - 1000))
                        .or(Expression.property("event_end").between(Expression.longValue(start), Expression.longValue(end - 1000))));

        From select = QueryBuilder
                .select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()));

        // Sorting by event_start applies only when asc is set; otherwise the query has no ORDER
        // BY.
        if(asc) {
            return getEvents(
                    select
                    .where(expression)
                    .orderBy(Ordering.expression(Expression.property("event_start")).ascending())
            );
        }
        return getEvents(select.where(expression));
    }

    public List<Note> getNotesWithReminderNotFired(){
        Expression expression = Expression.property("type")
                .equalTo(Expression.string("note"))
                .and(Expression.property("trashed").notEqualTo(Expression.booleanValue(true)))
                .and(Expression.property("archived").equalTo(Expression.booleanValue(false)))
                .and(Expression.property("alarm").greaterThan(Expression.longValue(0)))
                .and(Expression.property("reminder_fired").notEqualTo(Expression.booleanValue(true)));

        Where query=  QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .where(expression);

        return getNotes(query, true, null, null, false);
    }
    public List<Note> getNotesWithLocationBasedReminderNotFired(){
        Expression expression = Expression.property("type")
                .equalTo(Expression.string("note"))
                .and(Expression.property("trashed").notEqualTo(Expression.booleanValue(true)))
                .and(Expression.property("archived").equalTo(Expression.booleanValue(false)))
                .and(Expression.property("location_reminder_latitude").notEqualTo(Expression.doubleValue(0.0)))
                .and(Expression.property("location_reminder_fired_at").equalTo(Expression.longValue(0)));

        Where query=  QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .where(expression);

        return getNotes(query, true, null, null, false);
    }
    public List<Note> getNotesWithLock(boolean locked){
        Expression expression = Expression.property("type")
                .equalTo(Expression.string("note"))
                .and(Expression.property("locked").equalTo(Expression.booleanValue(locked)));

        Where query = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .where(expression);

        return getNotes(query, true, null, null);
    }
    public List<Note> getTodayReminders() {

        // Has no upper bound, so every alarm from now onward matches. Archived notes are not
        // excluded.
        Expression expression = Expression.property("type")
                .equalTo(Expression.string("note"))
                .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)))
                .and(Expression.property("alarm").greaterThanOrEqualTo(Expression.longValue(Calendar.getInstance().getTimeInMillis())));

        Where query = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .where(expression);

        return getNotes(query, true, null, null);
    }

    /**
     * Reads the note's own attachment list; no database query is made.
     */
    public List<Attachment> getNoteAttachments(Note note){
        return note.getAttachmentsList();
    }

    public List<Note> getChecklists() {
        Expression expression = Expression.property("type")
                .equalTo(Expression.string("note"))
                .and(Expression.property("checklist").equalTo(Expression.booleanValue(true)));

        Where query = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .where(expression);

        return getNotes(query, true, null, null);
    }

    public List<Note> getMasked() {
        return getNotesWithLock(true);
    }

    public List<Note> getNotesByCategory(String category) {
        return getNotesByCategory(category, true);
    }

    public List<Note> getNotesByCategory(String category, boolean sort) {

        // The preference key is per category. For example, category "abc" reads
        // "settings_filter_archived_in_categoriesabc". When it is off, which is the default,
        // archived notes are included.
        boolean filter_archived = prefs.getBoolean("settings_filter_archived_in_categories" + category, false);

        Expression expression = Expression.property("type")
                .equalTo(Expression.string("note"))
                .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)));

        if(filter_archived) {
            expression = expression.and(Expression.property("archived").notEqualTo(Expression.intValue(1)));
        }

        expression = expression.and(Expression.property("category_id")
                .equalTo(Expression.string(category)));

        Where query = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .where(expression);

        return getNotes(query, sort, null, null);
    }

    public int getNotesByCategoryCount(String category, boolean includeSubCat) {

        boolean filter_archived = prefs.getBoolean("settings_filter_archived_in_categories" + category, false);

        Expression expression = Expression.property("type")
                .equalTo(Expression.string("note"))
                .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)));

        if(filter_archived) {
            expression = expression.and(Expression.property("archived").notEqualTo(Expression.intValue(1)));
        }

        expression = expression.and(Expression.property("category_id")
                .equalTo(Expression.string(category)));

        Where query = getCountSelectBuilder()
                .from(DataSource.database(getDatabase()))
                .where(expression);

        return getCountFromQuery(query);
    }

    /**
     * Counts are cached per category id and never recomputed here, so a cached entry is returned
     * even if includeSubCat differs from the call that stored it. Synchronized so the
     * check-then-put on the shared map is not interleaved between callers on one instance. The
     * returned map is the cache itself.
     */
    public synchronized Map<String,Pair<Integer,Integer>> getNotesCountByCategory(List<String> mCategories, boolean includeSubCat) {

        for(String c: mCategories) {
            System.currentTimeMillis();

            if(categoriesCounts.containsKey(c)) {
                continue;
            }

            Expression expression = Expression.property("type")
                    .equalTo(Expression.string("note"))
                    .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)));

            expression = expression.and(Expression.property("category_id")
                    .equalTo(Expression.string(c)));

            Where query = QueryBuilder.select(SelectResult.expression(Function.count(Expression.string("*"))))
                    .from(DataSource.database(getDatabase()))
                    .where(expression);

            int cc = getNotesCount(query);
            System.currentTimeMillis();
            int subCount = 0;
            // subCount is the number of direct children only; it stays 0 when includeSubCat is
            // false.
            if(includeSubCat) subCount = getChildCategories(c).size();
            // The pair is (note count, child category count). For example, (12, 3) means 12
            // untrashed notes directly in c and 3 child categories.
            Pair<Integer,Integer> p = new Pair<>(cc, subCount);
            categoriesCounts.put(c,p);
        }
        return categoriesCounts;
    }

    /**
     * Same caching as the category counts: group ids already in groupsCounts are skipped, and the
     * live map is returned.
     */
    public synchronized Map<String,Integer> getNotesCountByGroup(List<String> groups) {

        for(String g: groups) {
            System.currentTimeMillis();

            if(groupsCounts.containsKey(g)) {
                continue;
            }

            Expression expression = Expression.property("type")
                    .equalTo(Expression.string("note"))
                    .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)));

            expression = expression.and(Expression.property("group_id")
                    .equalTo(Expression.string(g)));

            Where query = QueryBuilder.select(SelectResult.expression(Function.count(Expression.string("*"))))
                    .from(DataSource.database(getDatabase()))
                    .where(expression);

            int cc = getNotesCount(query);
            groupsCounts.put(g,cc);
        }
        return groupsCounts;
    }

    public List<Note> getNotesByTag(String tags) {
        Set<Note> tNotes = new HashSet<>();
        if (tags != null) {
            // Tags are split on commas but not trimmed, so "a, b" looks for the tag " b". An empty
            // string yields a single empty tag.
            List<String> tagList = Arrays.asList(tags.split(","));

            String tagSearchStrategy = prefs.getString("pref_tag_search_strategy", "contains_any");

            // "contains_any" ORs the tag tests together; any other strategy requires the note to
            // hold every tag.
            if(tagSearchStrategy.equalsIgnoreCase("contains_any")) {

                Expression expression = Expression.property("type")
                        .equalTo(Expression.string("note"))
                        .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)));

                Expression expression1 = null;
                for(String s: tagList){
                    if(expression1 == null) {
                        expression1 = ArrayFunction.contains(Expression.property("tags"), Expression.string(s));
                    } else {
                        expression1 = expression1.or(ArrayFunction.contains(Expression.property("tags"), Expression.string(s)));
                    }
                }

                if(expression1 != null) {
                    expression = expression.and(expression1);
                }
                Where query = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                        .from(DataSource.database(getDatabase()))
                        .where(expression);

                tNotes.addAll(getNotes(query, true, null, null));

            } else {
                Expression expression = Expression.property("type")
                        .equalTo(Expression.string("note"))
                        .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)));

                for(String s: tagList){
                    expression = expression.and(ArrayFunction.contains(Expression.property("tags"), Expression.string(s)));
                }

                Where query = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                        .from(DataSource.database(getDatabase()))
                        .where(expression);

                tNotes.addAll(getNotes(query, true, null, null));
            }

        }
        // Notes go through a HashSet, so the sorted order requested from getNotes is not kept in
        // the returned list. Duplicates collapse according to Note equality.
        return new ArrayList<>(tNotes);
    }

    public int getNotesByTagCount(String tags) {
        if (tags != null) {
            List<String> tagList = Arrays.asList(tags.split(","));

            String tagSearchStrategy = prefs.getString("pref_tag_search_strategy", "contains_any");

            if(tagSearchStrategy.equalsIgnoreCase("contains_any")) {

                Expression expression = Expression.property("type")
                        .equalTo(Expression.string("note"))
                        .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)));

                Expression expression1 = null;
                for(String s: tagList){
                    if(expression1 == null) {
                        expression1 = ArrayFunction.contains(Expression.property("tags"), Expression.string(s));
                    } else {
                        expression1 = expression1.or(ArrayFunction.contains(Expression.property("tags"), Expression.string(s)));
                    }
                }

                if(expression1 != null) {
                    expression = expression.and(expression1);
                }
                Where query = getCountSelectBuilder()
                        .from(DataSource.database(getDatabase()))
                        .where(expression);

                return getCountFromQuery(query);

            } else {
                Expression expression = Expression.property("type")
                        .equalTo(Expression.string("note"))
                        .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)));

                for(String s: tagList){
                    expression = expression.and(ArrayFunction.contains(Expression.property("tags"), Expression.string(s)));
                }

                Where query = getCountSelectBuilder()
                        .from(DataSource.database(getDatabase()))
                        .where(expression);

                return getCountFromQuery(query);
            }

        }
        // A null tags string counts as zero; the list method returns an empty list in the same
        // case.
        return 0;
    }

    public List<Note> getNotesByGroup(String group) {
        Expression expression = Expression.property("type")
                .equalTo(Expression.string("note"))
                .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)))
                .and(Expression.property("group_id").equalTo(Expression.string(group)));

        Where query = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(DataSource.database(getDatabase()))
                .where(expression);

        return getNotes(query, true, null, null);
    }

    public int getNotesByGroupCount(String group) {
        Expression expression = Expression.property("type")
                .equalTo(Expression.string("note"))
                .and(Expression.property("trashed").notEqualTo(Expression.intValue(1)))
                .and(Expression.property("group_id").equalTo(Expression.string(group)));

        Where query = getCountSelectBuilder()
                .from(DataSource.database(getDatabase()))
                .where(expression);

        return getCountFromQuery(query);
    }

    public ArrayList<Attachment> getAllAttachments(){

        Expression expression = Expression.property("type")
                .equalTo(Expression.string("attachment"))
                .and(Expression.property("is_deleted").equalTo(Expression.intValue(0)));

        // Ordering by document id gives a stable order between calls.
        return getAttachments(
                QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                        .from(DataSource.database(getDatabase()))
                        .where(expression)
                        .orderBy(Ordering.expression(Meta.id))
        );
    }

    public ArrayList<Attachment> getLocalAttachments(){

        Expression expression = Expression.property("type")
                .equalTo(Expression.string("attachment"))
                .and(Expression.property("sync").equalTo(Expression.booleanValue(false)))
                    .and(Expression.property("is_deleted").equalTo(Expression.intValue(0)));

        Database database = getDatabase();
        // If no database is available, an empty list is returned instead of building the query.
        if(database != null) {
            return getAttachments(
                    QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                            .from(DataSource.database(database))
                            .where(expression)
                            .orderBy(Ordering.expression(Meta.id))
            );
        }
        return new ArrayList<>();
    }

}
