/*
 * Highlights and notes for the fixed-format reader pages (FixedFormatReaderActivity,
 * BookViewFragment). A selection is described by "segments": a JSON array of
 * {"start": n, "end": m} character offsets into the text of the page body, counted over its
 * text nodes in document order. Wrapping text in highlight spans does not change those offsets,
 * so saved segments can be drawn again on a later visit.
 * Calls into the app go through the ReaderJsInterface bridge:
 *   userSelectionResponse(text, segments), userSelectionResponseOfNotes(text, segments),
 *   viewNote(id).
 */
(function () {

    function textNodes() {
        var nodes = [];
        if (!document.body) return nodes;
        var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
        var node;
        while ((node = walker.nextNode())) {
            nodes.push(node);
        }
        return nodes;
    }

    function selectionSegments() {
        var selection = window.getSelection();
        if (!selection || selection.rangeCount === 0 || selection.isCollapsed) return null;
        var range = selection.getRangeAt(0);
        var before = document.createRange();
        before.setStart(document.body, 0);
        before.setEnd(range.startContainer, range.startOffset);
        var start = before.toString().length;
        var text = range.toString();
        if (text.length === 0) return null;
        return {text: text, segments: [{start: start, end: start + text.length}]};
    }

    function sendSelection(isNote) {
        var result = selectionSegments();
        if (!result) return;
        var segments = JSON.stringify(result.segments);
        if (window.ReaderJsInterface) {
            if (isNote) {
                window.ReaderJsInterface.userSelectionResponseOfNotes(result.text, segments);
            } else {
                window.ReaderJsInterface.userSelectionResponse(result.text, segments);
            }
        }
        window.getSelection().removeAllRanges();
    }

    function wrapRange(start, end, id, color, isNote) {
        var nodes = textNodes();
        var offset = 0;
        var parts = [];
        for (var i = 0; i < nodes.length; i++) {
            var node = nodes[i];
            var length = node.data.length;
            var nodeStart = offset;
            var nodeEnd = offset + length;
            offset = nodeEnd;
            if (nodeEnd <= start || nodeStart >= end) continue;
            parts.push({node: node, from: Math.max(start, nodeStart) - nodeStart, to: Math.min(end, nodeEnd) - nodeStart});
        }
        for (var j = 0; j < parts.length; j++) {
            var part = parts[j];
            var target = part.node;
            if (part.to < target.data.length) {
                target.splitText(part.to);
            }
            if (part.from > 0) {
                target = target.splitText(part.from);
            }
            var span = document.createElement('span');
            span.className = isNote ? 'galridex-hl galridex-note' : 'galridex-hl';
            span.setAttribute('data-annotation-id', id);
            span.style.backgroundColor = '#' + color;
            target.parentNode.insertBefore(span, target);
            span.appendChild(target);
        }
    }

    window.preProcessContent = function () {
        if (!document.body || document.body.getAttribute('data-galridex-ready')) return;
        document.body.setAttribute('data-galridex-ready', 'true');
        document.body.addEventListener('click', function (event) {
            var element = event.target;
            while (element && element !== document.body) {
                if (element.className && String(element.className).indexOf('galridex-note') >= 0) {
                    if (window.ReaderJsInterface) {
                        window.ReaderJsInterface.viewNote(element.getAttribute('data-annotation-id'));
                    }
                    return;
                }
                element = element.parentNode;
            }
        }, false);
    };

    window.addHighlight = function () {
        sendSelection(false);
    };

    window.addNote = function () {
        sendSelection(true);
    };

    window.restoreHighlight = function (color, id, segments, isNote) {
        var list;
        try {
            list = typeof segments === 'string' ? JSON.parse(segments) : segments;
        } catch (e) {
            return;
        }
        if (!list || !list.length) return;
        window.removeHighlight(id, color);
        for (var i = 0; i < list.length; i++) {
            var segment = list[i];
            if (typeof segment.start === 'number' && typeof segment.end === 'number' && segment.end > segment.start) {
                wrapRange(segment.start, segment.end, id, color, isNote);
            }
        }
    };

    window.removeHighlight = function (id, color) {
        var spans = document.querySelectorAll('span.galridex-hl');
        for (var i = 0; i < spans.length; i++) {
            var span = spans[i];
            if (span.getAttribute('data-annotation-id') !== id) continue;
            var parent = span.parentNode;
            while (span.firstChild) {
                parent.insertBefore(span.firstChild, span);
            }
            parent.removeChild(span);
            parent.normalize();
        }
    };
})();
