// Stand-in for FlowLayoutManager's Alignment (no registry here serves that library).
package com.xiaofeng.flowlayoutmanager

enum class Alignment { LEFT, CENTER, RIGHT }
