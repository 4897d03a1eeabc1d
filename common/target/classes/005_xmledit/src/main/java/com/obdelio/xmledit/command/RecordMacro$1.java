package com.obdelio.xmledit.command;
