/*
 * Script of course articles and activities (WebviewActivity).
 * Called from the app: loadActivityData(json), updateFontSize(size), changeTheme(name),
 * changeLineHeight(className), changeTextAlignment(className).
 * Calls the app: JsInterface.submitFormData(data, itemId) when #submitBtn is pressed.
 * The saved data is a JSON array with one entry per form field of #articleHtml, in page order:
 * the value for text fields, textareas and selects, true/false for checkboxes and radio buttons.
 */

function activityFields() {
    var root = document.getElementById("articleHtml") || document.body;
    return root.querySelectorAll("input, textarea, select");
}

function isChoiceField(field) {
    return field.type === "checkbox" || field.type === "radio";
}

function collectActivityData() {
    var fields = activityFields();
    var data = [];
    for (var i = 0; i < fields.length; i++) {
        var field = fields[i];
        if (field.type === "button" || field.type === "submit") {
            continue;
        }
        data.push(isChoiceField(field) ? field.checked : field.value);
    }
    return JSON.stringify(data);
}

function loadActivityData(json) {
    var data;
    try {
        data = (typeof json === "string") ? JSON.parse(json) : json;
    } catch (e) {
        return;
    }
    if (!data) {
        return;
    }
    var fields = activityFields();
    var index = 0;
    for (var i = 0; i < fields.length; i++) {
        var field = fields[i];
        if (field.type === "button" || field.type === "submit") {
            continue;
        }
        var value;
        if (Array.isArray(data)) {
            value = data[index];
        } else {
            value = data[field.name] !== undefined ? data[field.name] : data[field.id];
        }
        index++;
        if (value === undefined || value === null) {
            continue;
        }
        if (isChoiceField(field)) {
            field.checked = (value === true || value === "true");
        } else {
            field.value = value;
        }
    }
}

function setBodyClass(prefixes, className) {
    var body = document.body;
    var classes = body.className ? body.className.split(/\s+/) : [];
    var kept = [];
    for (var i = 0; i < classes.length; i++) {
        var drop = false;
        for (var j = 0; j < prefixes.length; j++) {
            if (classes[i].indexOf(prefixes[j]) === 0) {
                drop = true;
            }
        }
        if (!drop && classes[i].length > 0) {
            kept.push(classes[i]);
        }
    }
    kept.push(className);
    body.className = kept.join(" ");
}

function updateFontSize(size) {
    document.body.style.fontSize = size + "px";
}

function changeTheme(name) {
    setBodyClass(["theme-"], "theme-" + name);
}

function changeLineHeight(className) {
    setBodyClass(["line-height-"], className);
}

function changeTextAlignment(className) {
    setBodyClass(["justify"], className);
}

document.addEventListener("DOMContentLoaded", function () {
    var button = document.getElementById("submitBtn");
    if (!button) {
        return;
    }
    button.addEventListener("click", function (event) {
        event.preventDefault();
        if (window.JsInterface) {
            JsInterface.submitFormData(collectActivityData(), button.getAttribute("data-id"));
        }
    });
});
