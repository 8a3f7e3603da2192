# Stand-in (stubs/): the server parts the app calls that a plain Redmine lacks: CRM contacts and deals
# (and custom field formats holding their ids), push subscriptions, the GraphQL watcher search, favourite issues and
# projects, the text search of issues and projects, filters written as f[field]=value and custom_fields.json as the
# issue editor reads it (app/views/custom_fields).
Redmine::Plugin.register :redmine_app_stand_in do
  name 'App stand-in: contacts, deals, push subscriptions, GraphQL watchers, favourites, search, filters'
  author 'project stand-in'
  description 'Serves what the app asks of the CRM, push and GraphQL plugins, from what it is sent.'
  version '0.1.0'
end

# Registers the contact, company and deal custom field formats.
RedmineAppStandIn::FieldFormats

# Lists, adds and drops the current user's favourite issues and projects.
IssuesController.prepend RedmineAppStandIn::Favorites
ProjectsController.prepend RedmineAppStandIn::Favorites

# Narrows issue and project lists to the app's search text.
IssuesController.prepend RedmineAppStandIn::QuickSearch
ProjectsController.prepend RedmineAppStandIn::QuickSearch

# Turns the app's f[field]=value filters of issue lists into Redmine's own.
IssuesController.prepend RedmineAppStandIn::FieldFilters
