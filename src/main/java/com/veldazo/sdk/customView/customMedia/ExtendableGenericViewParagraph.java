/*
 * Shows a vertical list of text and media rows, in which rows of type PARAGRAPH become nested word
 * lists. setData installs a new ParagraphAdapter. That adapter builds a Paragraph for each
 * PARAGRAPH row, records it in paragraphs and binds it with the row's otherData as its words.
 * Every other row goes to the base adapter. Each Paragraph hands its non-text word types to the
 * two abstract methods, so a subclass supplies and fills the views for those words.
 */
package com.veldazo.sdk.customView.customMedia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldazo.sdk.customView.customMedia.components.CustomParagraphView;
import com.veldazo.sdk.utils.commonData.CustomMediaViewData;

import java.util.ArrayList;

/**
 * A text-and-media list whose paragraph rows (type {@link #PARAGRAPH}, their words in otherData)
 * are laid out word by word as chips. Plain words are shown as text; words of any other view type
 * are created and bound by the subclass.
 */
public abstract class ExtendableGenericViewParagraph extends BaseGenericView {

    public static final int PARAGRAPH = 5;

    /**
     * Paragraph views made by the current adapter, kept so notifyNonCustomItems can rebind their
     * words. Cleared in setData, because a new adapter replaces the old one.
     */
    private final ArrayList<CustomParagraphView> paragraphs = new ArrayList<>();

    public ExtendableGenericViewParagraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract RecyclerView.ViewHolder onCreateViewHolderCustomView(ViewGroup parent, int viewType);

    public abstract void onBindViewHolderCustomView(RecyclerView.ViewHolder holder, int position, CustomParagraphView.Word word);

    public void setData(ArrayList<CustomMediaViewAdapterData> data, ArrayList<CustomMediaViewData> media, String subType) {
        // Media, subtype and rows are stored before the adapter is made, so the first bind already
        // sees them.
        setMedia(media);
        setSubtype(subType);
        setDataArray(data);
        paragraphs.clear();
        setCustomAdapter(new ParagraphAdapter());
        setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        setAdapter(getCustomAdapter());
        getCustomAdapter().notifyDataSetChanged();
    }

    /** Binds the words of every paragraph row again. */
    public void notifyNonCustomItems() {
        for (CustomParagraphView paragraph : paragraphs) {
            if (paragraph.getAdapter() != null) paragraph.getAdapter().notifyDataSetChanged();
        }
    }

    private class ParagraphAdapter extends CustomMediaViewAdapter {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType != PARAGRAPH) return super.onCreateViewHolder(parent, viewType);
            Paragraph paragraph = new Paragraph(parent.getContext());
            paragraph.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Views are recorded when created rather than when bound, so a recycled paragraph
            // appears in the list only once.
            paragraphs.add(paragraph);
            return new RecyclerView.ViewHolder(paragraph) {
            };
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // otherData of a paragraph row must be an ArrayList, or this cast throws. The element
            // type is not checked here, so wrong elements only fail later, inside the paragraph.
            if (holder.itemView instanceof Paragraph) {
                ((Paragraph) holder.itemView).setData((ArrayList<CustomParagraphView.Word>) getDataArray().get(position).getOtherData());
            } else {
                super.onBindViewHolder(holder, position);
            }
        }
    }

    private class Paragraph extends CustomParagraphView {
        Paragraph(Context context) {
            super(context, null, 0);
        }

        @Override
        public boolean isOption(int viewType) {
            // Every word type other than TEXT is reported as an option.
            return viewType != CustomParagraphView.TEXT;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Word views come from the subclass through the outer abstract methods.
            return onCreateViewHolderCustomView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, Word word) {
            onBindViewHolderCustomView(holder, position, word);
        }
    }
}
