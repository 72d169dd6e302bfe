/*
 * Shows templates grouped by category in an expandable list: each group header is a category, and
 * its single child is a grid of template thumbnails. The constructor derives the thumbnail width
 * and height from the screen width and the category's draw ratio, and sizes an image loader to
 * match. updateTreeNode must then be called to build the groups from the shown templates and
 * refresh the list. getChildView builds an inner TemplateAdapter for each group; it loads each
 * thumbnail from a path under the build folder through the shared loader and callback, marks
 * selected templates, and forwards item clicks to the TemplateClick set on the outer adapter.
 * release clears the groups and drops the loader and inflater.
 */
package cn.valtafen.build.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.build.entity.Category;
import cn.valtafen.build.entity.SelectedTemplates;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.entity.template.Template;
import cn.valtafen.image.AsyncImageLoader;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.DensityUtil;
import cn.valtafen.util.IOUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
    private LayoutInflater layoutInflater;
    private List<TreeNode> treeNodes = new ArrayList<TreeNode>();
    /**
     * Thumbnail cell width in pixels, fixed in the constructor and shared by the grid column width
     * and each cell's image size.
     */
    private int width;
    private int height;
    private Context context;
    private AsyncImageLoader imageLoader;
    /**
     * Holds the value after Templates.fixType; used to build groups and as a segment of every
     * thumbnail file path.
     */
    private int type;
    /**
     * Passed to every loadBitmap call and may still be null when setImageCallBack has not been
     * called.
     */
    private AsyncImageLoader.ImageCallback imageCallBack = null;
    private TemplateClick templateClick = null;

    public ExpandableListAdapter(Context context, int type) {
        this.type = Templates.fixType(type);
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        // Reads the category with the raw constructor argument, while this.type keeps the fixed
        // value.
        Category category = AppUtils.readCategory(type, -1);
        if (Templates.isPoster(type)) {
            // Posters are split into two columns and other types into three, after subtracting a
            // margin; e.g. a 1080 px screen with px(42) returning 126 gives (1080 - 126) / 2 =
            // 477.
            width = (App.getInstance().screenWidth - DensityUtil.px(42.0F)) / 2;
        } else {
            width = (App.getInstance().screenWidth - DensityUtil.px(50.0F)) / 3;
        }
        // Height is the width divided by the draw ratio and truncated; e.g. 477 / 0.75 = 636.
        height = (int) (width / category.drawRatio());
        imageLoader = new AsyncImageLoader(width, height);
    }

    public void setTemplateClick(TemplateClick templateClick) {
        this.templateClick = templateClick;
    }

    public List<TreeNode> getTreeNode() {
        return treeNodes;
    }

    public void setImageCallBack(AsyncImageLoader.ImageCallback imageCallBack) {
        this.imageCallBack = imageCallBack;
    }

    @SuppressLint("UseSparseArrays")
    public void updateTreeNode() {
        // Recreates the list if it was nulled, so a rebuild never fails on a missing list.
        if (treeNodes == null) {
            treeNodes = new ArrayList<TreeNode>();
        }
        treeNodes.clear();
        ArrayList<Template> showTemplates = Templates.get(type, 0).getShowTemplate(true);
        HashMap<Integer, Template> categoryMap = new HashMap<Integer, Template>();
        // The first pass makes one group per distinct category, in order of first appearance, and
        // takes sort and name from that first template; the map only records which categories have
        // been seen.
        for (Template template : showTemplates) {
            if (!categoryMap.containsKey(template.category)) {
                categoryMap.put(template.category, template);
                TreeNode node = new TreeNode();
                node.type = this.type;
                node.category = template.category;
                node.sort = template.sort;
                node.name = template.categoryName;
                treeNodes.add(node);
            }
        }
        categoryMap.clear();
        // The second pass gives each group every shown template of its category, keeping list
        // order, so the cost is groups times templates.
        for (TreeNode treeNode : treeNodes) {
            for (Template template : showTemplates) {
                if (treeNode.category == template.category) {
                    treeNode.templates.add(template);
                }
            }
        }
        // The templates have already been copied by reference into each group's own list, so
        // clearing this list leaves the groups intact.
        showTemplates.clear();
        notifyDataSetChanged();
    }

    /**
     * Clears the groups and notifies the list before the inflater and loader are dropped, because
     * the view methods and TemplateAdapter.getView dereference both.
     */
    public void release() {
        treeNodes.clear();
        notifyDataSetChanged();
        if (imageLoader != null) {
            imageLoader.clear();
        }
        imageLoader = null;
        layoutInflater = null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Inflates a new grid and a new TemplateAdapter on every call; convertView is not reused.
        View view = layoutInflater.inflate(R.layout.item_template_grid, null);
        TreeNode treeNode = (TreeNode) getGroup(groupPosition);
        if (treeNode != null) {
            ExpandableChildGridView gridView = (ExpandableChildGridView) view.findViewById(R.id.gridview);
            // The column width equals the thumbnail width given to the image loader, so cells and
            // images line up.
            gridView.setColumnWidth(width);
            TemplateAdapter templateAdapter = new TemplateAdapter(treeNode.type);
            templateAdapter.setTemplates(treeNode.templates);
            gridView.setAdapter(templateAdapter);
            gridView.setOnItemClickListener(templateAdapter);
        }
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group has exactly one child row: the grid holding all of that group's templates.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return treeNodes.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return treeNodes.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // With only one group, the header is an empty View, so a single category shows no title.
        // Otherwise the inflated layout is used directly as a TextView, and an empty name falls
        // back to a fixed default label.
        if (getGroupCount() > 1) {
            convertView = layoutInflater.inflate(R.layout.item_template_group, null);
            TextView name = (TextView) convertView;
            TreeNode treeNode = (TreeNode) getGroup(groupPosition);
            if (treeNode != null) {
                if (TextUtils.isEmpty(treeNode.name)) {
                    name.setText("默认模板");
                } else {
                    name.setText(treeNode.name);
                }
            }
        } else {
            convertView = new View(parent.getContext());
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    //第一级节点
    public static class TreeNode {
        public int type;
        public int category;
        public int sort;
        public String name;
        /**
         * Package-visible list that updateTreeNode fills with this group's templates in show
         * order.
         */
        List<Template> templates = new ArrayList<Template>();
    }

    public interface TemplateClick {
        public void templateClick(View view, Template template);
    }

    /**
     * Grid adapter for one group; it reads context, width, height, type, imageLoader,
     * imageCallBack and templateClick from the enclosing adapter.
     */
    class TemplateAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private List<Template> templates = null;
        /**
         * Root folder for thumbnail files, resolved once for each adapter instance.
         */
        private String path = IOUtils.getFolder("build").getAbsolutePath();

        /**
         * 构造方法
         *
         * @param type
         */
        public TemplateAdapter(int type) {
        }

        /**
         * Copies the references into its own list, so later changes to the caller's list do not
         * alter this grid.
         */
        public void setTemplates(List<Template> templates) {
            if (this.templates == null) {
                this.templates = new ArrayList<Template>();
            }
            this.templates.clear();
            this.templates.addAll(templates);
        }

        @Override
        public int getCount() {
            return templates == null ? 0 : templates.size();
        }

        @Override
        public Object getItem(int position) {
            return templates == null ? null : templates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Builds the cell in code: a FIT_XY thumbnail of width by height, plus a square
                // badge one third of the width, pinned bottom-right and hidden until the template
                // is selected.
                RelativeLayout view = new RelativeLayout(context);
                ImageView pic = new ImageView(context);
                pic.setScaleType(ImageView.ScaleType.FIT_XY);
                view.addView(pic, new RelativeLayout.LayoutParams(width, height));
                ImageView selected = new ImageView(context);
                selected.setImageResource(R.drawable.tz_selected_template);
                selected.setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width / 3, width / 3);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                view.addView(selected, layoutParams);
                convertView = view;
                viewHolder.pic = pic;
                viewHolder.selected = selected;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Template tp = (Template) getItem(position);
            // Clears the previous bitmap first, so a recycled cell does not show another
            // template's image.
            viewHolder.pic.setImageBitmap(null);
            if (tp != null) {
                // Path layout is folder/type/category/mode/id.png, using the outer adapter's type;
                // e.g. type 2, category 5, id 17 gives .../2/5/mode/17.png.
                String file = String.format("%s/%d/%d/mode/%d.png", path, type, tp.category, tp.id);
                viewHolder.pic.setTag(file);
                // When loadBitmap returns null, the cell stays blank in this call.
                Bitmap bitmap = imageLoader.loadBitmap(file, imageCallBack);
                if (bitmap != null) {
                    viewHolder.pic.setImageBitmap(bitmap);
                }
                // Visibility is set on every bind in both branches, so a recycled cell never keeps
                // a stale badge.
                boolean isSelected = SelectedTemplates.contains(tp);
                if (isSelected) {
                    viewHolder.selected.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.selected.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Template template = (Template) getItem(position);
            // Clicks are ignored when no TemplateClick has been set.
            if (template != null && templateClick != null) {
                templateClick.templateClick(view, template);
            }
        }

        class ViewHolder {
            ImageView pic;
            ImageView selected;
        }
    }
}
