/*
 * Shows the bundled help text as an expandable tree whose content rows can carry links.
 * loadHelpFile reads the raw help resource line by line and uses two regular expressions to
 * classify each line as chapter, section or body text. It feeds the lines to HelpParser, a state
 * machine that calls its listener to append items to a Tree builder and to helpItems. Lines tagged
 * with a feature in enabledFeatures are skipped together with the text under them. helpItems is
 * saved in the instance state, and onRestoreInstanceState rebuilds the tree from it instead of
 * reparsing, before HelpTreeAdapter shows it in the TreeView.
 */
package de.valrovik.lib.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.resources.IdRes;
import app.resources.IntegerRes;
import app.resources.LayoutRes;
import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.ui.ActiveTextView;
import de.valrovik.lib.ui.ActivityUriActionHandler;
import de.valrovik.lib.ui.AppBaseActivity;
import de.valrovik.lib.ui.TreeView;
import de.valrovik.lib.ui.UriActionDelegate;
import de.valrovik.lib.ui.tree.Tree;
import de.valrovik.lib.ui.tree.TreeAdapter;
import de.valrovik.lib.ui.tree.TreeItem;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity to show the help file in hierarchical mode.
 */
public class HelpActivity extends AppBaseActivity {
	private static final String TAG=HelpActivity.class.getSimpleName();

	/**
	 * These flags are read only after the injection call in onCreate; each false flag adds its
	 * matching tag to enabledFeatures.
	 */
	boolean noHomePos;
	boolean noElevation;
	boolean noTrackSearch;

	private ActivityUriActionHandler uriActionHandler;

	/**
	 * Given to every markup row as its link listener; onCreate connects it to uriActionHandler.
	 */
	private final UriActionDelegate linkHandler=new UriActionDelegate();

	/**
	 * A chapter or section line whose bracketed tag is in this set is skipped by loadHelpFile,
	 * together with the text under it.
	 */
	private final Set<String> enabledFeatures=new HashSet<>();

	private Tree<HelpItem> contentTree;
	/**
	 * Keyed by sequential item id, which ascends in document order; this list is what the instance
	 * state saves.
	 */
	private SparseArray<HelpContent> helpItems =new SparseArray<>();

	/**
	 * Only ever adds; a false value leaves the set unchanged.
	 */
	private void enableFeature(String ftr, boolean enabled) {
		if(enabled) {
			enabledFeatures.add(ftr);
		}
	}

	/**
	 * Stored in each row's tag so a recycled row reaches its text view without another
	 * findViewById.
	 */
	private static class HelpViewHolder {
		ActiveTextView textView;

		HelpViewHolder(ActiveTextView widget) {
			textView=widget;
		}
	}

	/**
	 * Tree node for one help item; its type comes from HelpContent: 0 is a chapter, 1 a section
	 * and 2 content.
	 */
	private static class HelpItem implements TreeItem {
		private final int id;
		private final HelpContent section;
		private boolean visible;
		
		public HelpItem(int id, HelpContent section) {
			this.id = id;
			this.section = section;
			this.visible=true;
		}

		@Override
		public int getId() {
			// Returns the sequential position id given at creation.
			return id;
		}

		@Override
		public int getType() {
			return section.getType();
		}

		@Override
		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		@Override
		public boolean isVisible() {
			return visible;
		}

		public String getText() {
			return section.getText();
		}

		@Override
		public boolean hasMarkup() {
			// Only content items carry markup, such as the <br> breaks built in loadHelpFile.
			return section.getType()==2;
		}
	}

	private static class HelpTreeAdapter extends TreeAdapter<HelpItem> {
		private final Context context;

		private final ActiveTextView.LinkListener linkListener;

		public HelpTreeAdapter(Context context, ActiveTextView.LinkListener linkListener, Tree<HelpItem> tree) {
			super(tree);
			this.context=context;
			this.linkListener=linkListener;
		}

		/**
		 * The view type indexes layoutIds directly, so it must be 0, 1 or 2.
		 */
		private View createView(ViewGroup parent, int viewType) {
			View rv=LayoutInflater.from(context).inflate(layoutIds[viewType],parent,false);
			ActiveTextView tv=rv.findViewById(IdRes.text);
			HelpViewHolder vh=new HelpViewHolder(tv);
			rv.setTag(vh);
			return rv;
		}

		/**
		 * A null convertView inflates a new row for the item's type; otherwise the recycled row is
		 * rebound. Plain rows clear the link listener so that a row previously used for markup
		 * does not keep one.
		 */
		private View bindView(View view, ViewGroup parent, HelpItem helpItem) {
			if(view==null) {
				view=createView(parent,helpItem.getType());
			}
			HelpViewHolder vh=(HelpViewHolder) view.getTag();
			if(helpItem.hasMarkup()) {
				vh.textView.setWidth(parent.getWidth());
				vh.textView.setMarkedUpText(helpItem.getText());
				vh.textView.setOnLinkListener(linkListener);
			} else {
				vh.textView.setText(helpItem.getText());
				vh.textView.setOnLinkListener(null);
			}
			return view;
		}

		private static final int layoutIds[]={
				LayoutRes.row_tree_help_chapter,
				LayoutRes.row_tree_help_section,
				LayoutRes.row_tree_help_content
				};
		/**
		 * Returns -1 for a position with no item, which is the value Android's adapter views treat
		 * as a view type to ignore when recycling.
		 */
		@Override
		public int getItemViewType(int position) {
			HelpItem rv=findItem(position);
			return rv==null?-1:rv.getType();
		}

		@Override
		public int getViewTypeCount() {
			return layoutIds.length;
		}

		@Override
		public View getNodeView(int position, boolean isExpanded, View convertView, ViewGroup parent) {
			return bindView(convertView,parent,getNode(position));
		}

		@Override
		public View getLeafView(int position, View convertView, ViewGroup parent) {
			return bindView(convertView,parent,getLeaf(position));
		}
	}

	/**
	 * Turns the line events from loadHelpFile into listener calls. Each HelpParserState handles
	 * every event for one situation and may switch state. The states hold no data, so single
	 * static instances are shared by all parsers. skipBlock and endSkipBlock reuse beginChapter
	 * and blankLine to enter the skipping states.
	 */
	private static class HelpParser {

		interface HelpParserState {
			void finish(HelpParser parser);
			void beginChapter(HelpParser parser);
			void chapterTitle(HelpParser parser, String text);
			void beginSection(HelpParser parser, String title);
			void blankLine(HelpParser parser);
			void addText(HelpParser parser, String text);
		}

		/**
		 * State before the first chapter: only a chapter title or a skipped chapter is acted on,
		 * and sections and text are dropped.
		 */
		static class StartState implements HelpParserState {

			@Override
			public void finish(HelpParser parser) {
				parser.listener.onDocumentEnd();
				// Once the tree is built in onDocumentEnd, the idle state ignores all further input.
				parser.setState(idleState);
			}

			@Override
			public void beginChapter(HelpParser parser) {
				parser.setState(chapterState);
			}

			@Override
			public void chapterTitle(HelpParser parser, String text) {
				parser.listener.onChapter(text);
				parser.setState(afterChapterState);
			}

			@Override
			public void beginSection(HelpParser helpParser, String title) {

			}

			@Override
			public void blankLine(HelpParser helpParser) {

			}

			@Override
			public void addText(HelpParser helpParser, String text) {

			}
		}

		/**
		 * State right after a chapter title: text is dropped until a section starts, and a skipped
		 * section moves to sectionState.
		 */
		static class AfterChapterState implements HelpParserState {
			@Override
			public void finish(HelpParser parser) {
				parser.listener.onFlush();
				parser.listener.onDocumentEnd();
				parser.setState(idleState);
			}

			@Override
			public void beginChapter(HelpParser parser) {
				parser.listener.onFlush();
				parser.setState(chapterState);
			}

			@Override
			public void chapterTitle(HelpParser parser, String text) {
				// A chapter with no sections followed by another chapter keeps the parser in this
				// state.
				parser.listener.onFlush();
				parser.listener.onChapter(text);

			}

			@Override
			public void beginSection(HelpParser parser, String title) {
				parser.listener.onSection(title);
				parser.setState(afterBlankState);
			}

			@Override
			public void blankLine(HelpParser helpParser) {
				helpParser.setState(sectionState);
			}

			@Override
			public void addText(HelpParser helpParser, String text) {

			}

		}

		/**
		 * Skipping a tagged chapter: every event is ignored until an untagged chapter title
		 * arrives, so the skipped chapter's sections and text never reach the listener.
		 */
		static class ChapterState implements HelpParserState {
			@Override
			public void finish(HelpParser helpParser) {
				helpParser.listener.onDocumentEnd();
				helpParser.setState(idleState);
			}

			@Override
			public void beginChapter(HelpParser helpParser) {

			}

			@Override
			public void chapterTitle(HelpParser parser, String text) {
				parser.listener.onChapter(text);
				parser.setState(afterChapterState);
			}

			@Override
			public void beginSection(HelpParser helpParser, String title) {

			}

			@Override
			public void blankLine(HelpParser helpParser) {

			}

			@Override
			public void addText(HelpParser helpParser, String text) {

			}
		}

		/**
		 * Inside an open section, text goes to onContent. Any chapter, section, skip or end first
		 * calls onSectionEnd, so the buffered text becomes a content item before what follows. For
		 * example, the lines "@@ A", "x", "@@ B" give section A, content "x", then section B.
		 */
		static class AfterBlankState implements HelpParserState {
			@Override
			public void finish(HelpParser parser) {
				parser.listener.onSectionEnd();
				parser.listener.onFlush();
				parser.listener.onDocumentEnd();
				parser.setState(idleState);
			}

			@Override
			public void beginChapter(HelpParser parser) {
				parser.listener.onSectionEnd();
				parser.listener.onFlush();
				parser.setState(chapterState);
			}

			@Override
			public void chapterTitle(HelpParser parser, String text) {
				parser.listener.onSectionEnd();
				parser.listener.onFlush();
				parser.listener.onChapter(text);
				parser.setState(afterChapterState);
			}

			@Override
			public void beginSection(HelpParser parser, String title) {
				parser.listener.onSectionEnd();
				parser.listener.onSection(title);
			}

			@Override
			public void blankLine(HelpParser parser) {
				parser.listener.onSectionEnd();
				parser.setState(sectionState);
			}

			@Override
			public void addText(HelpParser helpParser, String text) {
				helpParser.listener.onContent(text);
			}
		}

		/**
		 * Skipping a tagged section: text is dropped until an untagged section or chapter title
		 * arrives. A skipped chapter moves on to chapterState without calling onFlush.
		 */
		static class SectionState implements HelpParserState {
			@Override
			public void finish(HelpParser parser) {
				parser.listener.onFlush();
				parser.listener.onDocumentEnd();
				parser.setState(idleState);
			}

			@Override
			public void beginChapter(HelpParser parser) {
				parser.setState(chapterState);
			}

			@Override
			public void chapterTitle(HelpParser parser, String text) {
				parser.listener.onFlush();
				parser.listener.onChapter(text);
				parser.setState(afterChapterState);
			}

			@Override
			public void beginSection(HelpParser parser, String title) {
				parser.listener.onSection(title);
				parser.setState(afterBlankState);
			}

			@Override
			public void blankLine(HelpParser helpParser) {

			}

			@Override
			public void addText(HelpParser helpParser, String text) {

			}

		}

		/**
		 * Terminal state after finish; it ignores every event, so onDocumentEnd runs at most once
		 * per parser.
		 */
		static class IdleState implements HelpParserState {
			@Override
			public void finish(HelpParser helpParser) {

			}

			@Override
			public void beginChapter(HelpParser helpParser) {

			}

			@Override
			public void chapterTitle(HelpParser helpParser, String text) {

			}

			@Override
			public void beginSection(HelpParser helpParser, String title) {

			}

			@Override
			public void blankLine(HelpParser helpParser) {

			}

			@Override
			public void addText(HelpParser helpParser, String text) {

			}
		}

		private static final HelpParserState startState=new StartState();
		private static final HelpParserState afterChapterState=new AfterChapterState();
		private static final HelpParserState afterBlankState=new AfterBlankState();
		private static final HelpParserState chapterState=new ChapterState();
		private static final HelpParserState sectionState=new SectionState();
		private static final HelpParserState idleState=new IdleState();

		/**
		 * Callbacks arrive in document order: onSection opens a text buffer that onSectionEnd
		 * closes, and onDocumentEnd is the last call.
		 */
		interface ParserListener {
			void onChapter(String title);
			void onSection(String title);
			void onContent(String text);
			void onDocumentEnd();
			void onFlush();
			void onSectionEnd();
		}

		private final ParserListener listener;

		/**
		 * Every parser starts in startState, so sections count only after a chapter line.
		 */
		private HelpParserState state=startState;

		HelpParser(ParserListener listener) {
			this.listener=listener;
		}

		private void setState(HelpParserState newState) {
			this.state=newState;
		}

		/**
		 * A skipped chapter line is reported as beginChapter, which leads to chapterState from
		 * every state except idle.
		 */
		public void skipBlock() {
			state.beginChapter(this);
		}

		/**
		 * A skipped section line is reported as blankLine; only afterChapterState and
		 * afterBlankState react, and both move to sectionState.
		 */
		public void endSkipBlock() {
			state.blankLine(this);
		}

		public void addLine(String line) {
			state.addText(this,line);
		}

		public void finish() {
			state.finish(this);
		}

		public void startChapter(String title) {
			state.chapterTitle(this,title);
		}

		public void startSection(String title) {
			state.beginSection(this,title);
		}
	}

	/**
	 * Holds the type and text of one help item; it is Parcelable so that helpItems can go into the
	 * instance state Bundle.
	 */
	private static class HelpContent implements Parcelable {
		int type;
		String text;

		HelpContent(int type, String text) {
			this.type = type;
			this.text = text;
		}

		int getType() {
			return type;
		}

		String getText() {
			return text;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * The field order written here must match the reads in CREATOR: type first, then text.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(type);
			dest.writeString(text);
		}

		public static final Creator<HelpContent> CREATOR = new Creator<HelpContent>() {
			@Override
			public HelpContent createFromParcel(Parcel source) {
				return new HelpContent(source.readInt(), source.readString());
			}

			@Override
			public HelpContent[] newArray(int size) {
				return new HelpContent[size];
			}
		};
	}

	/**
	 * An untagged line gives a null tag, which never counts as enabled.
	 */
	private boolean isFeatureEnabled(String ftr) {
		return ftr!=null && enabledFeatures.contains(ftr);
	}

	/**
	 * Builds the tree in one pass. The anonymous listener holds the builder and the paragraph
	 * state of the open section, and gives each item the next id, starting at 1.
	 */
	private void loadHelpFile() {
		HelpParser hp=new HelpParser(new HelpParser.ParserListener() {
			private final Tree.Builder<HelpItem> builder=new Tree.Builder<>();
			private StringBuffer sectionBuff=null;
			private boolean inParagraph=false;
			private boolean firstParagraph=false;
			private int nextId=1;
			// Each item is added to both helpItems and the builder under the same id, which is
			// what lets onRestoreInstanceState rebuild the tree.
			private void addItem(int type, String content) {
				int id=nextId++;
				final HelpContent item = new HelpContent(type, content);
				helpItems.append(id,item);
				builder.add(new HelpItem(id,item));
			}

			@Override
			public void onChapter(String item) {
				addItem(0,item);
			}

			// Opens a new text buffer; firstParagraph keeps a <br> from being placed before the
			// section's first paragraph.
			@Override
			public void onSection(String item) {
				addItem(1,item);
				sectionBuff=new StringBuffer();
				inParagraph=false;
				firstParagraph=true;
			}

			@Override
			public void onContent(String item) {
				// Paragraphs are newline separated!
				// To avoid trailing <br> we only apply a line break for multi-paragraph texts
				if(sectionBuff!=null) {
					// Example: the lines "a", "b", "", "c" give "a b<br>\nc". The "b" joins with a
					// space, the empty line ends the paragraph, and "c" starts a new one after a
					// break.
					if(inParagraph) {
						if(item.isEmpty()) {
							//Empty line is sep between paragraphs
							//The next paragraph adds the break
							inParagraph=false;
						} else {
							sectionBuff.append(" ");
							//Add word and append to paragraph
							sectionBuff.append(item);
						}
					} else {
						if(!item.isEmpty()) {
							//Begin new paragraph
							inParagraph=true;
							if(firstParagraph) {
								//First paragraph, no break let's carry on
								firstParagraph=false;
							} else {
								//Multi-paragraph section, add break before begin of new one
								sectionBuff.append("<br>\n");
							}
							sectionBuff.append(item);
						}
					}
				}
			}

			@Override
			public void onDocumentEnd() {
				contentTree=builder.build();
			}

			@Override
			public void onFlush() {

			}

			// Trims the buffer and adds it as a content item, then clears it so that a later call
			// adds nothing. A section holding only empty lines still adds an empty content item.
			@Override
			public void onSectionEnd() {
				if(sectionBuff!=null) {
					addItem(2,sectionBuff.toString().trim());
					sectionBuff=null;
				}
			}
		});
		try {
			// Decoded as UTF-8; each line is trimmed before matching, so indentation in the file
			// is ignored.
			InputStream in=getResources().openRawResource(IntegerRes.help);
			InputStreamReader reader=new InputStreamReader(in,"UTF-8");
			BufferedReader br=new BufferedReader(reader);
			String line;
			// A single "@" followed by whitespace marks a chapter, and "@@" marks a section. An
			// optional bracketed tag may follow the marker, as in "@@[TAG] Title", where group 2
			// is the tag and group 3 the title. A "@@" line cannot match pBlock, because its
			// second "@" is neither "[" nor whitespace.
			Pattern pBlock= Pattern.compile("^@(\\[([A-Za-z0-9_]+)\\])?\\s+(.*)$");
			Pattern pSection= Pattern.compile("^@@(\\[([A-Za-z0-9_]+)\\])?\\s+(.*)$");
			while((line=br.readLine())!=null) {
				line=line.trim();
				Matcher mm=pBlock.matcher(line);
				if(mm.matches()) {
					if(isFeatureEnabled(mm.group(2))) {
						hp.skipBlock();
					} else {
						hp.startChapter(mm.group(3));
					}
				} else {
					mm=pSection.matcher(line);
					if(mm.matches()) {
						if(isFeatureEnabled(mm.group(2))) {
							hp.endSkipBlock();
						} else {
							hp.startSection(mm.group(3));
						}
					} else {
						// Every other line, including an empty one, is body text; empty lines
						// separate paragraphs in onContent.
						hp.addLine(line);
					}
				}
			}
			// finish lets the current state close any open section and build the tree.
			hp.finish();
			br.close();
		} catch(Exception ex) {
			Log.e(TAG,"help: "+ex.getMessage(),ex);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_help);

        setupActionBar();

        uriActionHandler = new ActivityUriActionHandler(this);
        linkHandler.setListener(uriActionHandler);

		// Runs before the enableFeature calls, which read the three flags.
		AppRegistry.getAppComponent().injectHelpActivity(this);

		enableFeature("ELEVATION",!noElevation);
		enableFeature("HOMEPOS",!noHomePos);
		enableFeature("TRACKSEARCH",!noTrackSearch);

		// A fresh start parses the help file. With saved state, the tree is rebuilt in
		// onRestoreInstanceState instead, so parsing is not repeated.
		if(savedInstanceState==null) {
			loadHelpFile();
			showHelpTree();
		}
	}

	/**
	 * Needs contentTree already built; a new adapter is made each time, after either parsing or
	 * restoring.
	 */
	private void showHelpTree() {
		final TreeView treeView=findViewById(IdRes.helpContent);
		final HelpTreeAdapter adapter=new HelpTreeAdapter(this,linkHandler,contentTree);
		treeView.setAdapter(adapter);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// After process death the array is read back through HelpContent.CREATOR.
		helpItems =savedInstanceState.getSparseParcelableArray("helpContent");
		// SparseArray keeps its keys sorted, so items are re-added in their original document
		// order with their original ids.
		final Tree.Builder<HelpItem> builder=new Tree.Builder<>();
		for (int i=0; i< helpItems.size(); ++i) {
			final int key= helpItems.keyAt(i);
			final HelpContent item= helpItems.valueAt(i);
			builder.add(new HelpItem(key,item));
		}
		contentTree =builder.build();
		showHelpTree();
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves only the flat item list, since the tree is rebuilt from it.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		outState.putSparseParcelableArray("helpContent", helpItems);
	}
}
