package chat.ui;

import app.client.ActionButton;
import app.client.ArrowButton;
import app.client.BaseDialog;
import app.client.BasePanel;
import app.client.Label;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

class WordListPanel extends BaseDialog {
    AppHost app;
    int currentIndex = -1;
    Vector items;
    BasePanel buttonBar;
    ActionButton saveButton;
    ActionButton markButton;
    ActionButton skipButton;
    ArrowButton prevButton;
    ArrowButton nextButton;
    Label store;
    Font smallFont = new Font(decodeString(""), 0, 11);
    Font boldFont = new Font(decodeString(""), 1, 12);
    /**
     * 重置单词列表
     */
    void reset() {
        items.removeAllElements();
        setVisible(false);
    }
    /**
     * 添加新单词条目
     */
    MenuNode addEntry(String word, int kind, int factor) {
        MenuNode entry = findEntry(word, kind, factor);
        if (entry == null) {
            currentIndex = items.size();
            items.addElement(entry = new MenuNode(word, kind, factor));
            nextButton.setVisible(items.size() > 1);
            prevButton.setVisible(items.size() > 1);
            setVisible(true);
        }
        return entry;
    }
    public WordListPanel(AppHost app1) {
        super(decodeString(""), false);
        app = app1;
        setRect(150, 100, 350, 150);
        items = new Vector();
        buildLayout();
    }
    /**
     * 渲染对话框内容
     */
    public void paint(Graphics g) {
        g.setColor(Theme.palette[16]);
        g.fillRect(0, 0, width, height);
        g.setColor(Theme.palette[17]);
        g.drawRect(5, 5, width - 10, height - 20);
        if (items.size() > 1) {
            g.setColor(Theme.palette[16]);
            g.drawLine(271, 5, 330, 5);
            g.setFont(smallFont);
            g.setColor(Theme.palette[19]);
            g.drawString(currentIndex + 1 + "" + items.size(), 295, 13);
        }
        g.setColor(Theme.palette[20]);
        g.setFont(boldFont);
        FontMetrics fm = g.getFontMetrics();
        if (currentIndex >= 0 && currentIndex < items.size()) {
            MenuNode entry = (MenuNode) items.elementAt(currentIndex);
            String display = entry.name + " " + MenuNode.NAMES[entry.type];
            g.drawString(display, (width - fm.stringWidth(display)) / 2, 35);
            g.drawString(decodeString(""), (width - fm.stringWidth(decodeString(""))) / 2, 60);
        }
        super.paint(g);
    }
    /**
     * 清空列表并关闭
     */
    public void clearAndClose() {
        items.removeAllElements();
        super.clearAndClose();
    }
    public void handleAction(Component comp) {
        boolean first = Theme.controlFlag != 0;
        if (currentIndex >= 0 && currentIndex < items.size()) {
            do {
                MenuNode entry;
                Deck deck;
                if (comp == saveButton)
                    // 保存按钮处理
                {
                    entry = (MenuNode) items.elementAt(currentIndex);
                    deck = app.openTabFor(entry.name, 1, entry.depth);
                    if (entry.type == 1) {
                        // 标志置位时首轮不检查边界
                        boolean firstPass = first;
                        for (int i = 0; firstPass || i < entry.children.size(); i++) {
                            deck.addLine(entry.name, (String) entry.children.elementAt(i));
                            firstPass = false;
                        }
                        entry.children.removeAllElements();
                    }
                    items.removeElementAt(currentIndex);
                    currentIndex = 0;
                    if (!first) {
                        continue;
                    }
                }
                if (comp == skipButton)
                // 跳过按钮处理
                {
                    entry = (MenuNode) items.elementAt(currentIndex);
                    items.removeElementAt(currentIndex);
                    app.sendAutoReply(entry.name, '\r', entry.depth);
                    currentIndex = 0;
                    if (!first) {
                        continue;
                    }
                }
                if (comp == markButton)
                // 标记按钮处理
                {
                    entry = (MenuNode) items.elementAt(currentIndex);
                    deck = app.findTab(null, entry.depth, 0);
                    MenuEntry card = null;
                    if (deck != null) {
                        card = deck.users.findEntry(entry.name);
                    }
                    if (card != null) {
                        card.marked = true;
                    }
                    items.removeElementAt(currentIndex);
                    app.sendAutoReply(entry.name, '\022', entry.depth);
                    currentIndex = 0;
                    if (!first) {
                        continue;
                    }
                }
                if (comp == prevButton)
                // 前一项按钮处理
                {
                    if (currentIndex > 0) {
                        currentIndex--;
                    }
                    if (!first) {
                        continue;
                    }
                }
                if (comp == nextButton && currentIndex < items.size() - 1) {
                    currentIndex++;
                }
            } while (false);
            if (items.size() <= 1) {
                nextButton.setVisible(false);
                prevButton.setVisible(false);
            }
            if (items.size() == 0) {
                setVisible(false);
                if (!first) {
                    return;
                }
            }
            repaint();
            return;
        }
    }
    /**
     * 刷新主题
     */
    void refreshTheme() {
        setBackground(Theme.palette[16]);
        setIcon(Theme.smallIcons[0]);
        buttonBar.setBackground(Theme.palette[16]);
        nextButton.setForeground(Theme.palette[18]);
        nextButton.setIcon(Theme.menuRight);
        prevButton.setForeground(Theme.palette[18]);
        prevButton.setIcon(Theme.menuLeft);
        saveButton.setForeground(Theme.palette[18]);
        saveButton.setImage(Theme.buttonSkin);
        skipButton.setForeground(Theme.palette[18]);
        skipButton.setImage(Theme.buttonSkin);
        markButton.setForeground(Theme.palette[18]);
        markButton.setImage(Theme.buttonSkin);
        repaint();
    }
    /**
     * 处理命令事件
     */
    public void onCommand(String cmd) {
        handleAction(skipButton);
        super.onCommand((String) null);
    }
    /**
     * 设置对话框边界
     */
    public void setBounds(int x, int y, int w, int h) {
        buttonBar.setBounds((w - 140) / 2, h - 25, 140, 30);
        super.setBounds(x, y, w, h);
    }
    /**
     * 构建界面布局
     */
    private void buildLayout() {
        buttonBar = new BasePanel();
        buttonBar.setListener(this);
        buttonBar.add(saveButton = new ActionButton(decodeString("")));
        saveButton.setBounds(5, 0, 35, 24);
        buttonBar.add(skipButton = new ActionButton(decodeString("")));
        skipButton.setBounds(40, 0, 35, 24);
        buttonBar.add(markButton = new ActionButton(decodeString("")));
        markButton.setBounds(75, 0, 60, 24);
        add(prevButton = new ArrowButton());
        prevButton.setBounds(273, -2, 17, 24);
        add(nextButton = new ArrowButton());
        nextButton.setBounds(312, -2, 17, 24);
        add(buttonBar);
    }
    /**
     * 查找指定条目
     */
    private MenuNode findEntry(String word, int kind, int level) {
        // 标志置位时首轮不检查边界
        boolean firstPass = Theme.controlFlag != 0;
        for (int i = 0; firstPass || i < items.size(); i++) {
            firstPass = false;
            MenuNode entry = (MenuNode) items.elementAt(i);
            if (entry.type == kind && entry.name.equals(word) && entry.depth == level) {
                return entry;
            }
        }
        return null;
    }

    private static String decodeString(String encoded) {
        char[] ch = encoded.toCharArray();
        int len = ch.length;
        for (int i = 0; i < len; i++) {
            char c = ch[i];
            int key;
            switch (i % 5) {
                case 0 -> key = 0x5d;
                case 1 -> key = 0x3c;
                case 2 -> key = 0x35;
                case 3 -> key = 0x16;
                default -> key = 0x3a;
            }
            ch[i] = (char) (c ^ key);
        }
        return new String(ch);
    }
}
